package sybelix.gradle.cpp.buildtuner;

import java.util.List;
import java.util.function.Consumer;

import org.gradle.language.cpp.CppBinary;
import org.gradle.language.cpp.CppSharedLibrary;
import org.gradle.language.cpp.CppStaticLibrary;
import org.gradle.language.cpp.tasks.CppCompile;
import org.gradle.language.nativeplatform.ComponentWithExecutable;
import org.gradle.language.nativeplatform.ComponentWithSharedLibrary;
import org.gradle.nativeplatform.TargetMachine;
import org.gradle.nativeplatform.tasks.AbstractLinkTask;
import org.gradle.nativeplatform.tasks.CreateStaticLibrary;
import org.gradle.nativeplatform.test.cpp.internal.DefaultCppTestExecutable;
import org.gradle.nativeplatform.toolchain.NativeToolChain;

/**
 * Per-binary snapshot of type, variant and tasks. Any task the binary lacks is null, and the
 * matching add* methods then do nothing.
 */
class CppBinaryContainer
{
    public enum Type
    {
        Unknown,
        LibraryShared,
        LibraryStatic,
        Executable,
    }

    public enum BuildVariant
    {
        Generic,
        Debug,
        Release
    }

    public ProjectWrapper getProject()
    {
        return project;
    }

    public CppBinary getBinary()
    {
        return binary;
    }

    public ConfigExtension getConfig()
    {
        return config;
    }

    public TargetMachine getTargetMachine()
    {
        return binary.getTargetMachine();
    }

    public String getName()
    {
        return binary.getName();
    }

    public NativeToolChain getToolChain()
    {
        return binary.getToolChain();
    }

    public Type getType()
    {
        return type;
    }

    public BuildVariant getVariant()
    {
        return variant;
    }

    public boolean isTestExecutable()
    {
        return isTestExecutable;
    }

    public CppCompile getCompileTask()
    {
        return compileTask;
    }

    public boolean hasCompileTask()
    {
        return compileTask != null;
    }

    public AbstractLinkTask getLinkTask()
    {
        return linkTask;
    }

    public boolean hasLinkTask()
    {
        return linkTask != null;
    }

    public CreateStaticLibrary getCreateTask()
    {
        return createTask;
    }

    public boolean hasCreateTask()
    {
        return createTask != null;
    }

    /**
     * A null value in the compile task's macro map defines the macro without a value.
     */
    public void addMacro(String macro, String value)
    {
        if (hasCompileTask())
            compileTask.getMacros().put(macro, value);
    }

    public void addMacro(String macro)
    {
        addMacro(macro, null);
    }

    public void addCompileArgs(String... compileArgs)
    {
        if (hasCompileTask())
            addArgs(compileTask.getCompilerArgs().get(), value -> compileTask.getCompilerArgs().add(value), compileArgs);
    }

    public void addLinkArgs(String... linkArgs)
    {
        if (hasLinkTask())
            addArgs(linkTask.getLinkerArgs().get(), value -> linkTask.getLinkerArgs().add(value), linkArgs);
    }

    public void addStaticLibArgs(String... staticLibArgs)
    {
        if (hasCreateTask())
            addArgs(createTask.getStaticLibArgs().get(), value -> createTask.getStaticLibArgs().add(value), staticLibArgs);
    }

    public CppBinaryContainer(ProjectWrapper project, CppBinary binary, ConfigExtension config)
    {
        this.project = project;
        this.binary = binary;
        this.config = config;

        type = detectBinaryType(binary);
        // Only Release or Debug is ever assigned here, never Generic. Every non-optimized binary
        // counts as Debug.
        variant = binary.isOptimized() ? BuildVariant.Release : BuildVariant.Debug;
        // Test executables are detected through Gradle's internal implementation class.
        isTestExecutable = binary instanceof DefaultCppTestExecutable;
        compileTask = binary.getCompileTask().getOrNull();
        linkTask = extractLinkTask(binary);
        createTask = binary instanceof CppStaticLibrary ? ((CppStaticLibrary) binary).getCreateTask().getOrNull() : null;
    }

    public static AbstractLinkTask extractLinkTask(CppBinary binary)
    {
        // Executables and shared libraries have link tasks. Static libraries and other binaries
        // yield null.
        return binary instanceof ComponentWithExecutable
                ? ((ComponentWithExecutable) binary).getLinkTask().getOrNull()
                : binary instanceof ComponentWithSharedLibrary
                    ? ((ComponentWithSharedLibrary) binary).getLinkTask().getOrNull()
                    : null;
    }

    private Type detectBinaryType(CppBinary binary)
    {
        // The executable check comes first, so test executables are also reported as Executable.
        if (binary instanceof ComponentWithExecutable)
            return Type.Executable;
        else if (binary instanceof CppSharedLibrary)
            return Type.LibraryShared;
        else if (binary instanceof CppStaticLibrary)
            return Type.LibraryStatic;
        else
            return Type.Unknown;
    }

    private void addArgs(List<String> sourceArgs, Consumer<String> addArgFunc, String... args)
    {
        for (var arg: args)
            addArg(arg, sourceArgs, addArgFunc);
    }

    // Adds the argument only if no existing argument already starts with the same key
    private void addArg(String arg, List<String> sourceArgs, Consumer<String> addArgFunc)
    {
        var current = trimArg(arg);

        // Keys are compared after stripping one leading '-' or '/'. Adding "/O2" is skipped when
        // "-O2" exists. Adding "-O" is skipped when "-O2" exists, because "O2" starts with "O".
        // Adding "-O2" is accepted when only "-O" exists.
        var isNew = sourceArgs.stream()
                .map(CppBinaryContainer::trimArg)
                .noneMatch(it -> it.startsWith(current));

        if (isNew)
            addArgFunc.accept(arg);
    }

    private static String trimArg(String arg)
    {
        var current = arg.trim();

        // Only one prefix character is removed, so "--flag" compares as "-flag".
        for (String prefix : ArgPrefixes)
        {
            if (current.startsWith(prefix))
            {
                current = current.substring(prefix.length());
                break;
            }
        }

        return current;
    }

    private final ProjectWrapper project;
    private final CppBinary binary;
    private final ConfigExtension config;

    private final Type type;
    private final BuildVariant variant;
    private final boolean isTestExecutable;

    private final CppCompile compileTask;
    private final AbstractLinkTask linkTask;
    private final CreateStaticLibrary createTask;

    private static final String[] ArgPrefixes = new String[]{"-", "/"};
}

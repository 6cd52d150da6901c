/*
 * Builds a compile_commands.json compilation database for the C++ binaries registered through
 * addBinary, writing it to meta/debug or meta/release under the build directory. For each binary
 * it turns the compile task's macros, include directories and compiler args into a command line
 * through the toolchain's CommandMapper. It then emits one entry per source file, holding the
 * project directory, the file and its full argument list. The set of binaries is shared state:
 * getRevision hashes the same args and sources that generate later writes, so Gradle reruns the
 * task when either changes.
 */
package sybelix.gradle.cpp.buildtuner;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.inject.Inject;

import org.apache.commons.io.FilenameUtils;
import org.gradle.api.DefaultTask;
import org.gradle.api.Project;
import org.gradle.api.file.Directory;
import org.gradle.api.tasks.CacheableTask;
import org.gradle.api.tasks.Input;
import org.gradle.api.tasks.OutputFile;
import org.gradle.api.tasks.TaskAction;
import org.gradle.language.cpp.CppBinary;
import org.gradle.language.cpp.tasks.CppCompile;
import org.gradle.nativeplatform.toolchain.NativeToolChain;

@CacheableTask
class TaskCompileCommands extends DefaultTask {
    @Inject
    public TaskCompileCommands(Project project, boolean isRelease, CommandMapper mapper, NativeToolChain toolChain) {
        // A project without a build directory cannot host the output file, so construction fails
        // early.
        Directory buildDir = project.getLayout().getBuildDirectory().getOrNull();
        if (buildDir == null)
            throw new IllegalStateException("Build directory is null");

        projectDir = project.getProjectDir().toPath();
        this.mapper = mapper;
        toolChainName = toolChain.getName();
        // This is null for toolchains other than VisualCpp, Gcc and Clang; processBinary then
        // writes arguments without a leading compiler name.
        compilerBinary = TunersManager.getToolChainCompiler(toolChain);

        outputFile = new File(buildDir.getAsFile(), DirMeta +
                File.separator + (isRelease ? DirRelease : DirDebug ) +
                File.separator + FileCompileCommands);
    }

    @Input
    public String getToolChainName() {
        return toolChainName;
    }

    @Input
    public BigInteger getRevision() throws NoSuchAlgorithmException {
        // Args and sources are fed in binary order with no separators. Reordering binaries or
        // arguments therefore changes the revision even when the set of values is the same.
        MessageDigest hash = MessageDigest.getInstance(HashType);
        for (CppBinary binary : binaries) {
            for (String arg : extractArgs(binary))
                hash.update(arg.getBytes(StandardCharsets.UTF_8));
            for (String src : extractSources(binary))
                hash.update(src.getBytes(StandardCharsets.UTF_8));
        }
        // The digest bytes are read as a signed two's-complement number, so the value can be
        // negative; it is only compared for equality as a task input.
        return new BigInteger(hash.digest());
    }

    @OutputFile
    public File getOutputFile() { return outputFile; }

    @TaskAction
    public void generate() throws IOException {
        writeItems(processBinaries());
    }

    public void addBinary(CppBinary binary) {
        binaries.add(binary);
    }

    private Collection<Item> processBinaries() {
        List<Item> items = new ArrayList<>();
        for (CppBinary binary : binaries)
            items.addAll(processBinary(binary));
        return items;
    }

    private Collection<Item> processBinary(CppBinary binary) {
        // extractArgs returns a fresh list, so adding the compile-only key and the compiler here
        // does not touch the task's own args.
        List<String> args = extractArgs(binary);
        if (!args.contains(mapper.getOnlyCompileKey()))
            args.add(mapper.getOnlyCompileKey());
        if (compilerBinary != null)
            args.add(0, compilerBinary);

        List<Item> items = new ArrayList<>();
        CppCompile compileTask = binary.getCompileTask().get();
        binary.getCppSource().forEach(it -> {
            // Each source file gets its own copy, so one file's object and file arguments do not
            // pile up into the next entry.
            List<String> fileArgs = new ArrayList<>(args);
            String file = projectPath(it.toPath()).toString();
            Directory objectDir = compileTask.getObjectFileDir().getOrNull();
            if (objectDir != null) {
                // For example, with a GCC mapper, an object dir /p/build/obj under project /p and
                // source a.cpp, the entry gains "-o" and "build/obj/a.o"; without an object dir no
                // output argument is added.
                String objectFile = new File(projectPath(objectDir.getAsFile().toPath()).toFile(),
                        FilenameUtils.getBaseName(it.getName()) + "." + mapper.getObjectFileSuffix()).toString();
                fileArgs.addAll(mapper.getObjectOutput(objectFile));
            }
            fileArgs.add(file);
            items.add(new Item(projectDir.toString(), file, fileArgs));
        });
        return items;
    }

    private List<String> extractArgs(CppBinary binary) {
        CppCompile compileTask = binary.getCompileTask().get();
        List<String> args = new ArrayList<>();
        compileTask.getMacros().forEach((key, value) -> args.add(mapper.getMacro(key, value)));
        compileTask.getIncludes().forEach(path -> {
            // Include entries that are not existing directories are skipped; project includes are
            // made project-relative, while system includes keep their given form.
            if (path.isDirectory())
                args.add(mapper.getIncludePath(projectPath(path.toPath()).toString()));
        });
        compileTask.getSystemIncludes().forEach(path -> {
            if (path.isDirectory())
                args.add(mapper.getIncludePath(path.toString()));
        });
        List<String> compilerArgs = compileTask.getCompilerArgs().getOrNull();
        if (compilerArgs != null)
            args.addAll(compilerArgs);
        return args;
    }

    private static List<String> extractSources(CppBinary binary) {
        List<String> sources = new ArrayList<>();
        binary.getCppSource().forEach(it -> sources.add(it.toString()));
        return sources;
    }

    private void writeItems(Collection<Item> items) throws IOException {
        //noinspection ResultOfMethodCallIgnored
        outputFile.getParentFile().mkdirs();
        new ObjectMapper(new JsonFactory())
                .writerWithDefaultPrettyPrinter()
                .writeValue(outputFile, items);
    }

    private Path projectPath(Path path) {
        return path.startsWith(projectDir) ? projectDir.relativize(path) : path;
    }
    private record Item(String directory, String file, List<String> arguments) { }

    private static final String DirMeta = "meta";
    private static final String DirDebug = "debug";
    private static final String DirRelease = "release";
    private static final String FileCompileCommands = "compile_commands.json";
    private static final String HashType = "SHA-256";
    private final Collection<CppBinary> binaries = new ArrayList<>();
    private final Path projectDir;
    private final File outputFile;
    private final CommandMapper mapper;
    private final String toolChainName;
    private final String compilerBinary;
}

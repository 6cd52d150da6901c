/*
 * Tuner for GccCompatibleToolChain toolchains that acts both as a CommandMapper and as a
 * per-variant binary configurator. As a mapper it produces the -D, -I, -c and separate -o
 * arguments that TaskCompileCommands uses, with "o" as the object suffix. As a configurator,
 * Generic handles the C++ standard, position-independent code for Linux static libraries, pthread
 * for gtest test executables on Linux, rpath, library directories and libraries. Debug and Release
 * add optimisation, LTO and strip flags.
 */
package sybelix.gradle.cpp.buildtuner;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.gradle.api.Action;
import org.gradle.nativeplatform.toolchain.Gcc;
import org.gradle.nativeplatform.toolchain.GccCompatibleToolChain;
import org.gradle.nativeplatform.toolchain.NativeToolChain;

class TunerGcc extends AbstractTuner {
    @Override
    public boolean isApplicable(NativeToolChain toolChain) {
        return checkToolChain(toolChain);
    }

    @Override
    public String getMacro(String name) {
        return getMacro(name, null);
    }

    @Override
    public String getMacro(String name, String value) {
        // For example, ("FOO", "1") gives "-DFOO=1" and ("FOO", null) gives "-DFOO".
        return value == null ? MacroPrefix + name : MacroPrefix + name + "=" + value;
    }

    @Override
    public String getIncludePath(String path) {
        return IncludePathPrefix + path;
    }

    @Override
    public String getOnlyCompileKey() { return OnlyCompile; }

    @Override
    public List<String> getObjectOutput(String file) {
        // GCC takes the output flag and the path as two separate arguments, unlike the single
        // joined token of the VisualCpp tuner.
        return new ArrayList<>() {{ add(ObjectFile); add(file); }};
    }

    @Override
    public String getObjectFileSuffix() { return ObjectFileSuffix; }

    @Override
    protected boolean isApplicableBinary(CppBinaryContainer container) {
        return checkToolChain(container.getToolChain());
    }

    @Override
    protected Collection<CppBinaryContainer.BuildVariant> getSupportedBuildVariants() {
        return AllBuildVariants;
    }

    @Override
    protected Action<CppBinaryContainer> getConfigurator(CppBinaryContainer.BuildVariant variant) {
        return switch (variant) {
            case Generic -> container -> {
                if (container.getConfig().hasStandard())
                    container.addCompileArgs("-std=c++" + container.getConfig().getStandard().get());

                // PIC is forced only for static libraries built for Linux that have a compile
                // task.
                if ((container.getType() == CppBinaryContainer.Type.LibraryStatic) &&
                        container.getTargetMachine().getOperatingSystemFamily().isLinux() && container.hasCompileTask())
                    container.getCompileTask().setPositionIndependentCode(true);

                if (container.isTestExecutable() && container.getConfig().hasGtest() && container.getTargetMachine().getOperatingSystemFamily().isLinux())
                    container.addLinkArgs("-lpthread");

                if (container.getTargetMachine().getOperatingSystemFamily().isLinux())
                    if (!container.getConfig().hasRpath() || container.getConfig().getRpath().get())
                        container.addLinkArgs("-Wl,-rpath=.");

                collectValues(container.getConfig().getLibDirs(), container.getTargetMachine(), it -> {
                    if (!it.isEmpty())
                        return "-L" + container.getProject().getProject().file(it).getAbsolutePath();
                    return null;
                    }).forEach(container::addLinkArgs);

                Collection<String> libs = collectValues(container.getConfig().getLibraries(), container.getTargetMachine(), it -> {
                    String trimName = trimLibraryName(it, true);
                    return !trimName.isEmpty() ? LibPrefix + trimName : null;
                });
                // The --start-group marker is added only when at least one library name survived
                // trimming, and it is placed before the -l arguments.
                if (!libs.isEmpty()) {
                    container.addLinkArgs("-Wl,--start-group");
                    libs.forEach(container::addLinkArgs);
                }
            };
            case Debug -> container -> container.addCompileArgs("-O0");
            case Release -> container -> {
                container.addCompileArgs("-g0");
                // When LTO is not configured it defaults to on, except for a Gcc toolchain
                // targeting Windows. Traced: Linux+Gcc gives true, Windows+Gcc gives false and
                // Windows+Clang gives true.
                boolean lto = container.getConfig().hasLto() ? container.getConfig().getLto().get() :
                        !container.getBinary().getTargetMachine().getOperatingSystemFamily().isWindows() ||
                                !(container.getBinary().getToolChain() instanceof Gcc);
                // -flto is added to compile args only for binaries with a link task, while the
                // link argument is added whenever LTO is on.
                if (container.hasLinkTask() && lto)
                    container.addCompileArgs(GccLto);
                if (lto)
                    container.addLinkArgs(GccLto);
                // Stripping with -s is on unless the config explicitly sets strip to false.
                if (!container.getConfig().hasStrip() || container.getConfig().getStrip().get())
                    container.addLinkArgs("-s");
            };
        };
    }

    private boolean checkToolChain(NativeToolChain toolChain) {
        return (toolChain instanceof GccCompatibleToolChain);
    }

    private static final String MacroPrefix = "-D";
    private static final String IncludePathPrefix = "-I";
    private static final String OnlyCompile = "-c";
    private static final String ObjectFile = "-o";
    private static final String ObjectFileSuffix = "o";
    private static final String GccLto = "-flto";
    private static final String LibPrefix = "-l";
}

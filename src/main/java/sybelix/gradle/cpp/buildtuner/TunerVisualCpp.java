/*
 * Tuner for VisualCpp toolchains that acts both as a CommandMapper and as a per-variant binary
 * configurator. As a mapper it produces the /D, /I and /c arguments, a joined /Fo output argument
 * and the "obj" suffix. Generic adds exception handling, the C++ standard, a console subsystem for
 * test executables, /LIBPATH entries and .lib names. Debug and Release add the matching macro,
 * CRT, optimisation and linker options, with LTCG on by default in Release.
 */
package sybelix.gradle.cpp.buildtuner;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.gradle.api.Action;
import org.gradle.nativeplatform.toolchain.NativeToolChain;
import org.gradle.nativeplatform.toolchain.VisualCpp;

class TunerVisualCpp extends AbstractTuner {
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
        // For example, ("NDEBUG", null) gives "/DNDEBUG" and ("V", "2") gives "/DV=2".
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
        // MSVC expects the output path glued to the flag, so "build/obj/a.obj" becomes the single
        // argument "/Fobuild/obj/a.obj".
        return new ArrayList<>() {{ add(ObjectFile + file); }};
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
                container.addCompileArgs("/EHsc");
                if (container.getConfig().hasStandard())
                    container.addCompileArgs("/std:c++" + container.getConfig().getStandard().get());
                if (container.isTestExecutable())
                    container.addLinkArgs("/SUBSYSTEM:CONSOLE", LinkOptionIgnore + ":4099");

                collectValues(container.getConfig().getLibDirs(), container.getTargetMachine(), it -> {
                    if (!it.isEmpty())
                        return "/LIBPATH:" + container.getProject().getProject().file(it).getAbsolutePath();
                    return null;
                }).forEach(container::addLinkArgs);
                collectValues(container.getConfig().getLibraries(), container.getTargetMachine(), it -> {
                    String trimName = trimLibraryName(it, false);
                    // A non-empty trimmed name N becomes the linker input "N.lib"; empty names map
                    // to null.
                    return !trimName.isEmpty() ? trimName + ".lib" : null;
                }).forEach(container::addLinkArgs);
            };
            case Debug -> container -> {
                container.addMacro("_DEBUG", MacroOn);
                // Debug links against the debug DLL runtime (/MDd), matching the _DEBUG macro
                // above.
                container.addCompileArgs("/Od", "/RTC1", "/analyze-", "/Gy-", "/MDd");
                container.addLinkArgs(LinkOptionIncremental);
            };
            case Release -> container -> {
                container.addMacro("NDEBUG", MacroOn);
                container.addCompileArgs("/Oi", "/Ox", "/GS", "/Gy", "/MD");
                container.addLinkArgs("/RELEASE", LinkOptionIncremental + ":NO", LinkOptionOpt + ":REF", LinkOptionOpt + ":ICF");
                // LTCG is on unless the config explicitly sets lto to false. /GL on compile needs
                // /LTCG on both the link and static-library steps, so all three are added
                // together.
                if (!container.getConfig().hasLto() || container.getConfig().getLto().get()) {
                    container.addCompileArgs("/GL");
                    container.addLinkArgs(LinkOptionLtcg);
                    container.addStaticLibArgs(LinkOptionLtcg);
                }
            };
        };
    }

    private boolean checkToolChain(NativeToolChain toolChain) {
        return (toolChain instanceof VisualCpp);
    }

    private static final String MacroPrefix = "/D";
    private static final String IncludePathPrefix = "/I";
    private static final String OnlyCompile = "/c";
    private static final String ObjectFile = "/Fo";
    private static final String ObjectFileSuffix = "obj";
    private static final String LinkOptionIncremental = "/INCREMENTAL";
    private static final String LinkOptionLtcg = "/LTCG";
    private static final String LinkOptionOpt = "/OPT";
    private static final String LinkOptionIgnore = "/IGNORE";
}

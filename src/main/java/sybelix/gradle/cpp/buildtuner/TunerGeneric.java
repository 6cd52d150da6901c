/*
 * Toolchain-independent tuner that applies to every binary but never serves as a CommandMapper.
 * isApplicable is false and every mapping method returns null, so findCommandMapper always passes
 * over it. Its Generic step marks test executables with a macro and a gtest dependency, turns
 * configured defines into compile-task macros and adds configured dependencies. Its Debug and
 * Release steps set the optimized and debuggable flags on the compile and link tasks.
 */
package sybelix.gradle.cpp.buildtuner;

import java.util.Collection;
import java.util.List;

import org.gradle.api.Action;
import org.gradle.nativeplatform.toolchain.NativeToolChain;
import org.jetbrains.annotations.NotNull;

class TunerGeneric extends AbstractTuner {
    @Override
    public boolean isApplicable(NativeToolChain toolChain) {
        return false;
    }

    @Override
    public String getMacro(String name) {
        return null;
    }

    @Override
    public String getMacro(String name, String value) {
        return null;
    }

    @Override
    public String getIncludePath(String path) {
        return null;
    }

    @Override
    public String getOnlyCompileKey() { return null; }

    @Override
    public List<String> getObjectOutput(String file) {
        return null;
    }

    @Override
    public String getObjectFileSuffix() { return null; }

    @Override
    protected boolean isApplicableBinary(CppBinaryContainer container) {
        return true;
    }

    @Override
    protected Collection<CppBinaryContainer.BuildVariant> getSupportedBuildVariants() {
        return AllBuildVariants;
    }

    @Override
    protected Action<@NotNull CppBinaryContainer> getConfigurator(CppBinaryContainer.BuildVariant variant) {
        return switch (variant) {
            case Generic -> container -> {
                if (container.isTestExecutable()) {
                    container.addMacro(DefineTestBuild, MacroOn);
                    // The gtest coordinates come from a fixed group and name plus the configured
                    // version text. preferCLang counts as true only when it is both set and true.
                    if (container.getConfig().hasGtest())
                        container.getBinary().getDependencies().implementation(Version.processVersion(
                                ArtifactGTestGroup,
                                ArtifactGTestName,
                                container.getConfig().getGtest().get().trim(),
                                container,
                                container.getConfig().hasPreferCLang() && container.getConfig().getPreferCLang().get()));
                }

                if (container.hasCompileTask()) {
                    collectValues(container.getConfig().getDefines(), container.getTargetMachine(), it -> {
                        // A define "X" yields key X with a null value, and "A=1" yields A with
                        // value 1. "A=B=C" keeps only B as the value, and "=1" has an empty key
                        // and maps to null.
                        String[] parts = it.split("=");
                        String key = parts[0].trim();
                        return !key.isEmpty() ? new MapEntry<>(key, parts.length > 1 ? parts[1].trim() : null) : null;
                    }).forEach(it -> container.getCompileTask().getMacros().put(it.getKey(), it.getValue()));

                    // Blank dependency entries map to null; others are resolved with the same
                    // preferCLang rule as gtest before being added to the project.
                    collectValues(container.getConfig().getDependencies(), container.getTargetMachine(), it -> {
                        if (!it.trim().isEmpty())
                            return Version.processVersion(it, container, container.getConfig().hasPreferCLang() && container.getConfig().getPreferCLang().get());
                        return null;
                    }).forEach(container.getProject()::addDependency);
                }
            };
            case Debug -> container -> {
                if (container.hasCompileTask()) {
                    // Optimized and debuggable are set as a pair so a binary is either a debug or
                    // a release build, never a mix.
                    container.getCompileTask().setOptimized(false);
                    container.getCompileTask().setDebuggable(true);
                }

                if (container.hasLinkTask())
                    container.getLinkTask().getDebuggable().set(true);
            };
            case Release -> container -> {
                if (container.hasCompileTask()) {
                    container.getCompileTask().setOptimized(true);
                    container.getCompileTask().setDebuggable(false);
                }
                if (container.hasLinkTask())
                    container.getLinkTask().getDebuggable().set(false);
            };
        };
    }

    private static final String DefineTestBuild = "GRADLE_TEST_BUILD";
    private static final String ArtifactGTestGroup = "com.google";
    private static final String ArtifactGTestName = "gtest";
}

/*
 * Keeps one TunersManager per Gradle Project in a static map, each pre-loaded with the Generic,
 * GCC and VisualCpp tuners in that order. As an Action<CppBinary>, it wraps each binary with the
 * project's ConfigExtension and runs every tuner over it in registration order. findCommandMapper
 * returns the first tuner that claims a toolchain; TunerGeneric never does, so the result is the
 * GCC or VisualCpp tuner, or null. getToolChainCompiler names the compiler executable that
 * TaskCompileCommands puts at the front of each command.
 */
package sybelix.gradle.cpp.buildtuner;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.gradle.api.Action;
import org.gradle.api.Project;
import org.gradle.language.cpp.CppBinary;
import org.gradle.nativeplatform.toolchain.Clang;
import org.gradle.nativeplatform.toolchain.Gcc;
import org.gradle.nativeplatform.toolchain.NativeToolChain;
import org.gradle.nativeplatform.toolchain.VisualCpp;

class TunersManager implements Action<CppBinary> {
    @Override
    public void execute(CppBinary binary) {
        // getByType throws if no ConfigExtension is registered on the project.
        ConfigExtension config = project.getProject().getExtensions().getByType(ConfigExtension.class);
        CppBinaryContainer container = new CppBinaryContainer(project, binary, config);
        // All tuners share one container, so later tuners see the args and settings that earlier
        // ones added.
        tuners.forEach(tuner -> tuner.execute(container));
    }

    public CommandMapper findCommandMapper(NativeToolChain toolChain) {
        for (AbstractTuner tuner : tuners)
            if (tuner.isApplicable(toolChain))
                return tuner;
        return null;
    }

    public void registerTuner(AbstractTuner tuner) {
        tuners.add(tuner);
    }

    public static TunersManager getInstance(Project project) {
        TunersManager instance = instances.get(project);
        if (instance == null) {
            instance = new TunersManager(project);
            registerDefaultTuners(instance);
            instances.put(project, instance);
        }
        return instance;
    }

    public static String getToolChainCompiler(NativeToolChain toolChain) {
        // Toolchains other than these three map to null, which makes the compile commands omit the
        // compiler name.
        if (toolChain instanceof VisualCpp)
            return COMPILER_MSVC;
        else if (toolChain instanceof Gcc)
            return COMPILER_GCC;
        else if (toolChain instanceof Clang)
            return COMPILER_CLANG;
        return null;
    }

    private TunersManager(Project project) {
        this.project = new ProjectWrapper(project);
    }

    private static void registerDefaultTuners(TunersManager manager) {
        manager.registerTuner(new TunerGeneric());
        manager.registerTuner(new TunerGcc());
        manager.registerTuner(new TunerVisualCpp());
    }

    /**
     * Instances are created lazily on first request for a project and reused afterwards, so tuners
     * registered later persist for that project.
     */
    private static final Map<Project, TunersManager> instances = new HashMap<>();
    private final Collection<AbstractTuner> tuners = new ArrayList<>();
    private final ProjectWrapper project;
    private static final String COMPILER_MSVC = "cl";
    private static final String COMPILER_GCC = "g++";
    private static final String COMPILER_CLANG = "clang++";
}

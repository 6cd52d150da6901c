/*
 * Hooks the tuning into Gradle's C++ plugins. When any of the three component plugins is applied,
 * it creates the shared extension once, runs the tuners on every binary, and adds run and
 * compileCommands tasks once a binary is finalized. After each project is evaluated, it picks the
 * toolchain, optionally restricted to one named by a system property, and adds the test repository
 * if one is configured. It then sets the project version: first from a system property when the
 * build was started in that project's directory, and then recomputed by Version when that reports
 * a variate version.
 */
package sybelix.gradle.cpp.buildtuner;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.internal.project.ProjectInternal;
import org.gradle.language.cpp.CppApplication;
import org.gradle.language.cpp.CppBinary;
import org.gradle.language.cpp.CppComponent;
import org.gradle.language.cpp.CppLibrary;
import org.gradle.nativeplatform.platform.NativePlatform;
import org.gradle.nativeplatform.platform.internal.DefaultNativePlatform;
import org.gradle.nativeplatform.test.cpp.CppTestSuite;
import org.gradle.nativeplatform.toolchain.NativeToolChain;
import org.gradle.nativeplatform.toolchain.NativeToolChainRegistry;
import org.gradle.nativeplatform.toolchain.internal.NativeToolChainRegistryInternal;
import org.jetbrains.annotations.NotNull;

@SuppressWarnings("unused")
public class PluginImpl implements Plugin<@NotNull Project>
{
    @Override
    public void apply(@NotNull Project project)
    {
        var pluginManager = project.getPluginManager();

        // withPlugin fires whether the plugin is applied before or after this one; the null check
        // lets several C++ plugins in one project share a single extension.
        components.forEach((id, type) ->
                pluginManager.withPlugin(id, it -> {
                    if (project.getExtensions().findByType(ConfigExtension.class) == null)
                    {
                        project.getExtensions().create(ConfigurationName, ConfigExtension.class);
                    }

                    var component = project.getExtensions().getByType(type);
                    var tuners = TunersManager.getInstance(project);
                    // configureEach applies the tuners to binaries that already exist and to those
                    // added later.
                    component.getBinaries().configureEach(tuners);
                    component.getBinaries().whenElementFinalized(binary -> {
                        // Only applications get run tasks; every component kind gets
                        // compileCommands tasks.
                        if (component instanceof CppApplication)
                            configureApplication(project, binary);
                        configureComponent(project, tuners, binary);
                    });
                }));

        project.getGradle().afterProject(prj ->
        {
            var toolChainRegistry = ((ProjectInternal)prj).getModelRegistry().find("toolChains", NativeToolChainRegistry.class);
            // Projects without a toolChains model element are left untouched.
            if (toolChainRegistry == null)
                return;

            var toolChain = processToolChain(toolChainRegistry);
            // A null result means no toolchain could be registered or the requested one is not
            // available.
            if (toolChain == null)
                throw new IllegalStateException("Failed to process toolchain for project " + prj.getName());

            var config = prj.getExtensions().findByType(ConfigExtension.class);
            if (config != null && config.hasGtest())
                prj.getRepositories().maven(repo -> repo.setUrl(RepoMavenGTest));

            // Only the project whose directory is the build's start directory takes the version
            // property, e.g. a value of " 1.2 " becomes "1.2".
            if (prj.getGradle().getStartParameter().getCurrentDir().equals(prj.getProjectDir()))
            {
                var version = System.getProperty(PropertyVersion);
                if (version != null && !version.isBlank())
                    prj.setVersion(version.trim());
            }

            // Runs after the property step, so a variate version replaces any version set just
            // above.
            var versionObj = Version.newVersion(prj);
            if (versionObj != null && versionObj.isVariate())
                prj.setVersion(versionObj.getVersion(DefaultNativePlatform.host(), toolChain));
        });
    }

    private static NativeToolChain processToolChain(NativeToolChainRegistry toolChainRegistry)
    {
        var toolPlatform = DefaultNativePlatform.host();
        var manualToolChain = getManualToolchain(toolPlatform);

        // An empty registry is filled with Gradle's default toolchains through the internal
        // interface; if that is unavailable or adds nothing, no toolchain is chosen.
        if (toolChainRegistry.isEmpty())
        {
            if (!(toolChainRegistry instanceof NativeToolChainRegistryInternal))
                return null;

            var toolChainRegistryInternal = (NativeToolChainRegistryInternal)toolChainRegistry;

            toolChainRegistryInternal.addDefaultToolChains();
            if (toolChainRegistryInternal.isEmpty())
                return null;
        }

        if (manualToolChain != null)
        {
            // Names are compared case-insensitively. Every other toolchain is removed, so the
            // platform lookup below can only return the requested one.
            var hasToolChain = toolChainRegistry.stream()
                    .anyMatch(toolChain -> toolChain.getName().equalsIgnoreCase(manualToolChain));

            if (!hasToolChain)
                return null;

            toolChainRegistry.removeIf(toolChain -> !toolChain.getName().equalsIgnoreCase(manualToolChain));
        }

        return toolChainRegistry.getForPlatform(toolPlatform);
    }

    private static String getManualToolchain(NativePlatform toolPlatform)
    {
        var property = System.getProperty(PropertyToolChain);
        if (property == null)
            return null;

        // A blank property counts as unset; otherwise the name is lower-cased and mapped to the
        // registry name for the MinGW (on Windows only) and MSVC aliases.
        var toolChainName = property.trim().toLowerCase();
        if (toolChainName.isEmpty())
            return null;

        if (toolPlatform.getOperatingSystem().isWindows() && toolChainName.equals(Version.ToolChainMinGW))
            toolChainName = Version.ToolChainGcc;
        if (toolChainName.equals(Version.ToolMSVC))
            toolChainName = Version.ToolVisualCpp;

        return toolChainName;
    }

    private void configureApplication(Project project, CppBinary binary)
    {
        // Optimized binaries get runRelease; debug binaries get runDebug and plain run, both
        // pointing at the debug install.
        if (binary.isOptimized())
        {
            createRunTask(project, binary, ReleaseSuffix, InstallRelease);
        }
        else
        {
            createRunTask(project, binary, DebugSuffix, InstallDebug);
            createRunTask(project, binary, DefaultSuffix, InstallDebug);
        }
    }

    private void createRunTask(Project project, CppBinary binary, String variantSuffix, String installTarget)
    {
        var assemblyTaskName = TaskAssemble + variantSuffix;
        var assemblyTask = project.getTasks().findByName(assemblyTaskName);
        // Without the matching assemble task there is nothing to install, so no run task is made.
        if (assemblyTask == null)
            return;

        var runTaskName = TaskRun + variantSuffix;
        // Binaries can be finalized repeatedly with the same suffix, so an existing run task is
        // kept.
        if (project.getTasks().findByName(runTaskName) != null)
            return;

        var exeName = binary.getTargetMachine().getOperatingSystemFamily().isWindows()
                ? project.getName() + BatSuffix
                : project.getName();

        // The path is the build directory plus install/main/<debug|release>/<project name>, with
        // ".bat" on Windows targets, e.g. build/install/main/debug/app.bat for project "app".
        var taskRun = project.getTasks().register(runTaskName, TaskRun.class,
                project.getLayout().getBuildDirectory().get() + File.separator +
                        InstallPath + File.separator +
                        installTarget + File.separator +
                        exeName).get();

        taskRun.dependsOn(assemblyTask);
    }

    private void configureComponent(Project project, TunersManager tuners, CppBinary binary)
    {
        if (binary.isOptimized())
        {
            createCompileCommandsTask(project, tuners, binary, ReleaseSuffix);
        }
        else
        {
            createCompileCommandsTask(project, tuners, binary, DebugSuffix);
            createCompileCommandsTask(project, tuners, binary, DefaultSuffix);
        }
    }

    private void createCompileCommandsTask(Project project, TunersManager tuners,
                                           CppBinary binary, String taskNameSuffix)
    {
        var taskName = TaskCompileCommands + taskNameSuffix;
        // Binaries that resolve to the same task name share one task; each finalized binary is
        // added to it.
        var task = (TaskCompileCommands)project.getTasks().findByName(taskName);

        if (task == null)
        {
            var commandMapper = tuners.findCommandMapper(binary.getToolChain());
            if (commandMapper == null)
                throw new IllegalStateException("Failed to find command mapper for toolchain: " + binary.getToolChain().getName());

            task = project.getTasks().register(taskName, TaskCompileCommands.class,
                    project, binary.isOptimized(), commandMapper, binary.getToolChain()).get();
        }

        task.addBinary(binary);

        var config = project.getExtensions().getByType(ConfigExtension.class);

        // Compiling triggers compileCommands only when generateCompileCommands is true; otherwise
        // the task runs only when requested.
        if (binary.getCompileTask().isPresent() && config.getGenerateCompileCommands().getOrElse(false))
            binary.getCompileTask().get().finalizedBy(task);

        // Running the task directly still compiles the binary first.
        task.dependsOn(binary.getCompileTask().get());
    }

    private static final String ConfigurationName = "buildTuner";

    private static final String TaskRun = "run";
    private static final String TaskAssemble = "assemble";
    private static final String TaskCompileCommands = "compileCommands";

    private static final String DefaultSuffix = "";
    private static final String DebugSuffix = "Debug";
    private static final String ReleaseSuffix = "Release";

    private static final String InstallPath = "install" + File.separator + "main";
    private static final String InstallDebug = "debug";
    private static final String InstallRelease = "release";
    private static final String BatSuffix = ".bat";

    private static final String PropertyToolChain = "toolchain";
    private static final String PropertyVersion = "version";

    /**
     * Repository added only when the gtest setting is non-blank.
     */
    private static final String RepoMavenGTest = "https://gtest-gradle.sourceforge.io/maven";

    /**
     * Insertion order fixes the order in which plugin hooks are registered.
     */
    private static final Map<String, Class<? extends CppComponent>> components = new LinkedHashMap<>()
    {{
        put("cpp-library", CppLibrary.class);
        put("cpp-unit-test", CppTestSuite.class);
        put("cpp-application", CppApplication.class);
    }};
}

/*
 * Builds C++ projects that use gtest from the folder repository TestProjects publishes. It checks
 * which coordinates land in the implementation configuration and that the linked program runs.
 * implementation() renders each declared dependency as group:name:version so whole lists compare
 * with equals.
 */
package sybelix.gradle.cpp.buildtuner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.gradle.api.Project;
import org.gradle.api.artifacts.repositories.MavenArtifactRepository;
import org.gradle.language.cpp.tasks.CppCompile;
import org.gradle.nativeplatform.tasks.AbstractLinkTask;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DependenciesTest
{
    @TempDir
    Path dir;

    @Test
    void dependenciesAreAddedWithTheToolChainSuffixAndBuiltAgainst() throws Exception
    {
        TestProjects.write(dir, "build.gradle", "plugins { id 'cpp-application' }\n" + TestProjects.Header + TestProjects.gtestRepository() +
                "buildTuner { dependencies { common = ['com.google:gtest:1.12.1']; windows = ['org.example:windows:1.0'] } }\n");
        TestProjects.write(dir, "src/main/cpp/main.cpp", "#include <gtest/gtest.h>\nTEST(Dependency, Links) { EXPECT_EQ(2, 1 + 1); }\n");

        var result = TestProjects.output(dir, "runDebug");
        // Only the common list and the current platform's list are added, so the windows entry is
        // absent; with the default tool chain the version keeps no suffix.
        assertEquals(List.of("com.google:gtest:1.12.1"), implementation(result.project()));
        assertTrue(result.output().contains("[  PASSED  ] 1 test."), result.output());

        // The second build file prefers Clang and lists a linux dependency instead of a windows
        // one.
        TestProjects.write(dir, "build.gradle", "plugins { id 'cpp-application' }\n" + TestProjects.Header +
                "buildTuner { preferCLang = true; dependencies { common = ['com.google:gtest:1.12.1']; linux = ['org.example:linux:2.0'] } }\n");
        // Under Clang every version gains the -2 suffix, the same mapping VersionTest checks for
        // clang, and the linux entry now follows the common one.
        assertEquals(List.of("com.google:gtest:1.12.1-2", "org.example:linux:2.0-2"), implementation(TestProjects.run(dir)));
    }

    @Test
    void gtestUnitTestsBuildAndRun() throws Exception
    {
        TestProjects.write(dir, "build.gradle", "plugins { id 'cpp-library'; id 'cpp-unit-test' }\n" + TestProjects.Header + TestProjects.gtestRepository() +
                "buildTuner { gtest = '1.12.1' }\n");
        TestProjects.write(dir, "src/main/public/add.h", "int add(int a, int b);\n");
        TestProjects.write(dir, "src/main/cpp/add.cpp", "#include \"add.h\"\nint add(int a, int b) { return a + b; }\n");
        TestProjects.write(dir, "src/test/cpp/add_test.cpp", "#include <gtest/gtest.h>\n#include \"add.h\"\nTEST(Add, Sums) { EXPECT_EQ(5, add(2, 3)); }\n");

        var result = TestProjects.output(dir, "test");
        assertTrue(result.output().contains("[ RUN      ] Add.Sums") && result.output().contains("[  PASSED  ] 1 test."), result.output());

        var tasks = result.project().getTasks();
        // Map equality means the test compile must carry exactly this one macro and nothing else.
        assertEquals(Map.of("GRADLE_TEST_BUILD", "1"), ((CppCompile)tasks.getByName("compileTestCpp")).getMacros());
        assertTrue(((AbstractLinkTask)tasks.getByName("linkTest")).getLinkerArgs().get().contains("-lpthread"));
        var repositories = result.project().getRepositories().withType(MavenArtifactRepository.class).stream().map(it -> it.getUrl().toString()).toList();
        // The repository the gtest setting adds must be the last Maven repository, after the local
        // folder repository written by gtestRepository.
        assertEquals("https://gtest-gradle.sourceforge.io/maven", repositories.get(repositories.size() - 1));
    }

    private static List<String> implementation(Project project)
    {
        return project.getConfigurations().getByName("implementation").getDependencies().stream()
                .map(it -> it.getGroup() + ":" + it.getName() + ":" + it.getVersion()).toList();
    }
}

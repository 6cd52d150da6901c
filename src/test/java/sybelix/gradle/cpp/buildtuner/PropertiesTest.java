/*
 * Checks how the toolchain and version system properties steer a build run in the same JVM. A
 * @BeforeEach writes a minimal application, each test sets the properties it needs, and the
 * @AfterEach clears both so no setting leaks into the next test. toolchain chooses the compiler
 * that appears first in compile_commands.json. version sets the project version, and a trailing -?
 * is replaced by the tool chain's suffix.
 */
package sybelix.gradle.cpp.buildtuner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.databind.ObjectMapper;
import gradle.GradleMain;
import org.gradle.api.internal.project.ProjectInternal;
import org.gradle.testfixtures.ProjectBuilder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// -Dtoolchain and -Dversion, as system properties of the build's JVM
class PropertiesTest
{
    @TempDir
    Path dir;

    @BeforeEach
    void writeApplication() throws Exception
    {
        TestProjects.write(dir, "build.gradle", "plugins { id 'cpp-application' }\n" + TestProjects.Header);
        TestProjects.write(dir, "src/main/cpp/main.cpp", "int main() { return 0; }\n");
    }

    @AfterEach
    void clearProperties()
    {
        System.clearProperty("toolchain");
        System.clearProperty("version");
    }

    @Test
    void toolchainPropertyBuildsWithThatToolChainOnly() throws Exception
    {
        // Each pair is property value, then the compiler executable expected; split(":")[0] is set
        // and [1] must be the first argument of the first entry.
        for (var toolChain : List.of("gcc:g++", "clang:clang++"))
        {
            System.setProperty("toolchain", toolChain.split(":")[0]);
            TestProjects.run(dir, "compileCommands");
            var entries = new ObjectMapper().readTree(dir.resolve("build/meta/debug/compile_commands.json").toFile());
            assertEquals(toolChain.split(":")[1], entries.get(0).get("arguments").get(0).asText());
        }
    }

    @Test
    void missingToolChainFailsTheBuild()
    {
        System.setProperty("toolchain", "none");
        var failure = assertThrows(Exception.class, () -> TestProjects.run(dir));
        var messages = new ArrayList<String>();
        // The expected message sits on a nested cause wrapped by the build failure, so the whole
        // cause chain is collected.
        for (Throwable cause = failure; cause != null; cause = cause.getCause())
            messages.add(cause.getMessage());
        assertTrue(messages.contains("Failed to process toolchain for project " + dir.getFileName()), messages.toString());

        // there is no Visual C++ here: the build fails rather than taking another tool chain
        System.setProperty("toolchain", "msvc");
        assertThrows(Exception.class, () -> TestProjects.run(dir, "compileCommands"));
    }

    @Test
    void projectsWithoutToolChainsInTheSameBuildArePassedOver() throws Exception
    {
        System.setProperty("version", "3.0-?");
        System.setProperty("toolchain", "clang");
        // Builds a root with two children: app, named after the temporary folder, and docs, which
        // applies no C++ plugin and so has no tool chain.
        var root = ProjectBuilder.builder().withProjectDir(dir.resolve("root").toFile()).build();
        var app = ProjectBuilder.builder().withParent(root).withName(dir.getFileName().toString()).withProjectDir(dir.toFile()).build();
        var docs = ProjectBuilder.builder().withParent(root).withName("docs").build();
        ((ProjectInternal)root).getGradle().getStartParameter().setCurrentDir(dir.toFile());
        ((ProjectInternal)app).evaluate();
        ((ProjectInternal)docs).evaluate();
        // With clang, 3.0-? resolves to 3.0-2.
        assertEquals("3.0-2", app.getVersion());
    }

    @Test
    void versionPropertySetsTheStartedProjectAndVariateTakesTheToolChainSuffix() throws Exception
    {
        System.setProperty("version", "1.5");
        assertEquals("1.5", TestProjects.run(dir).getVersion());
        // The second argument here is the parent folder, so this project is not the one the build
        // started in and keeps Gradle's default version.
        assertEquals("unspecified", GradleMain.run(dir.toFile(), dir.getParent().toFile(), List.of()).getVersion());

        System.setProperty("version", "2.0-?");
        // The default tool chain adds no suffix, so 2.0-? resolves to plain 2.0; switching to
        // clang gives 2.0-2.
        assertEquals("2.0", TestProjects.run(dir).getVersion());
        System.setProperty("toolchain", "clang");
        assertEquals("2.0-2", TestProjects.run(dir).getVersion());
    }
}

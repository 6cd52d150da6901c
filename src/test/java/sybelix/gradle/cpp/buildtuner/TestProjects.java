/*
 * Helpers shared by the tests: write creates files in a temporary project, run drives GradleMain
 * with that folder as both project and start folder, output captures standard output around run,
 * and gtestRepository publishes the local gtest repository on first use.
 */
package sybelix.gradle.cpp.buildtuner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import gradle.GradleMain;
import org.gradle.api.Project;

// Writes small projects and runs them in-process through the host that stubs/gradle/gradle starts
class TestProjects
{
    /**
     * Applied by id after each test's plugins block, so the C++ plugin is present before this
     * plugin loads.
     */
    static final String Header = "apply plugin: 'sybelix.gradle.cpp.buildtuner'\n";

    static void write(Path dir, String path, String text) throws Exception
    {
        var file = dir.resolve(path);
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    static Project run(Path dir, String... tasks) throws Exception
    {
        return GradleMain.run(dir.toFile(), dir.toFile(), List.of(tasks));
    }

    record Result(Project project, String output) { }

    // Runs the tasks and keeps what the build printed on standard output
    static Result output(Path dir, String... tasks) throws Exception
    {
        var out = System.out;
        var buffer = new ByteArrayOutputStream();
        // Autoflush makes everything printed reach the buffer before it is turned into a string.
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try
        {
            var project = run(dir, tasks);
            return new Result(project, buffer.toString(StandardCharsets.UTF_8));
        }
        finally
        {
            // Standard output is restored even when the build throws, so later tests print
            // normally.
            System.setOut(out);
        }
    }

    // The folder repository of the GoogleTest stand-in, published once
    static String gtestRepository() throws Exception
    {
        var stub = Path.of("stubs/gtest").toAbsolutePath();
        var repository = stub.resolve("build/repo");
        // Publishing runs only when the 1.12.1 folder is missing; the repository stays under
        // stubs/gtest/build and is reused by later calls and test runs.
        if (!Files.exists(repository.resolve("com/google/gtest/1.12.1")))
            run(stub, "publish");
        // The absolute path goes into a single-quoted Groovy string in the generated build file.
        return "repositories { maven { url = file('" + repository + "') } }\n";
    }
}

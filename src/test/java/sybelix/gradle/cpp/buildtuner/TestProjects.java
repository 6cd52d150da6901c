package sybelix.gradle.cpp.buildtuner;

import java.io.ByteArrayOutputStream;
import java.io.File;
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

    // Runs the tasks and returns what the build printed on standard output
    static String output(Path dir, String... tasks) throws Exception
    {
        var out = System.out;
        var buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try
        {
            run(dir, tasks);
        }
        finally
        {
            System.setOut(out);
        }
        return buffer.toString(StandardCharsets.UTF_8);
    }
}

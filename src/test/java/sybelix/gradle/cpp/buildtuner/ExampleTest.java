/*
 * Starts the stubs/gradle/gradle launcher as a separate process on the example project and checks
 * the lines the program prints for two arguments.
 */
package sybelix.gradle.cpp.buildtuner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class ExampleTest
{
    @Test
    void readmeStartCommandBuildsAndRunsTheExample() throws Exception
    {
        var process = new ProcessBuilder("stubs/gradle/gradle", "-p", "example", "runDebug", "--args", "one two")
                .redirectErrorStream(true).start();
        var output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);

        // The output is read to its end before waitFor, so the process cannot stall on a full
        // pipe.
        assertEquals(0, process.waitFor(), output);
        assertTrue(output.contains("Hello from Build Tuner\nbuilt for Linux\nargument 1: one\nargument 2: two\n"), output);
    }
}

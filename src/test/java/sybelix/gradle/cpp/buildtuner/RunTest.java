/*
 * Checks that the run tasks build the program and pass the --args words to it. __OPTIMIZE__ tells
 * a release binary, which prints "optimized", from a debug one.
 */
package sybelix.gradle.cpp.buildtuner;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RunTest
{
    @TempDir
    Path dir;

    @Test
    void runTasksBuildAndRunTheProgramWithItsArguments() throws Exception
    {
        TestProjects.write(dir, "build.gradle", "plugins { id 'cpp-application' }\n" + TestProjects.Header);
        TestProjects.write(dir, "src/main/cpp/main.cpp", """
                #include <cstdio>
                int main(int argc, char** argv)
                {
                #ifdef __OPTIMIZE__
                    std::puts("optimized");
                #endif
                    for (int i = 1; i < argc; ++i)
                        std::printf("[%s]\\n", argv[i]);
                }
                """);

        assertEquals("optimized\n[a]\n[b]\n", TestProjects.output(dir, "runRelease", "--args", "a b").output());
        // Plain run prints no "optimized", so it runs the debug binary.
        assertEquals("[c]\n", TestProjects.output(dir, "run", "--args", "c").output());
        // With no arguments and a debug build the program prints nothing at all.
        assertEquals("", TestProjects.output(dir, "runDebug").output());
    }
}

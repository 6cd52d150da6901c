/*
 * Checks that the plugin writes a JSON compilation database for each build variant under
 * build/meta/<variant>/compile_commands.json. The one test builds a static-plus-shared library
 * with two sources, then reads each variant's file back. Two helpers turn the JSON arrays into
 * Java lists so the assertions can use size, get and containsAll.
 */
package sybelix.gradle.cpp.buildtuner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CompileCommandsTest
{
    @TempDir
    Path dir;

    @Test
    void writesOneEntryPerSourceOfEachBinaryOfTheVariant() throws Exception
    {
        TestProjects.write(dir, "build.gradle", "plugins { id 'cpp-library' }\n" + TestProjects.Header + """
                library { linkage = [Linkage.STATIC, Linkage.SHARED] }
                buildTuner { standard = 17; generateCompileCommands = true; defines { common = ['VALUE=1'] } }
                """);
        TestProjects.write(dir, "src/main/public/lib.h", "int value();\n");
        TestProjects.write(dir, "src/main/cpp/lib.cpp", "#include \"lib.h\"\nint value() { return VALUE; }\n");
        TestProjects.write(dir, "src/main/cpp/other.cpp", "int other() { return 2; }\n");

        // assemble builds the debug binaries, whose compile tasks are finalized by compileCommands
        TestProjects.run(dir, "assemble", "compileCommandsRelease");

        var debug = read("debug");
        // Two sources times two linkages (static and shared) gives 2 × 2 = 4 entries; each variant
        // has its own file, so release entries are not counted here.
        assertEquals(4, debug.size());
        for (var entry : debug)
        {
            var source = entry.get("file").asText();
            assertTrue(source.equals("src/main/cpp/lib.cpp") || source.equals("src/main/cpp/other.cpp"), source);
            assertEquals(dir.toString(), entry.get("directory").asText());
            var arguments = arguments(entry);
            assertEquals("g++", arguments.get(0));
            // Only membership is checked, so the order of these flags is free; -O0 marks the debug
            // variant, as -g0 marks release below.
            assertTrue(arguments.containsAll(List.of("-DVALUE=1", "-Isrc/main/public", "-std=c++17", "-O0")), arguments.toString());
            assertEquals(source, arguments.get(arguments.size() - 1));
            // The command must end in -c, -o, object path, source: with n arguments, -c and -o sit
            // at n-4 and n-3.
            assertEquals(List.of("-c", "-o"), arguments.subList(arguments.size() - 4, arguments.size() - 2));
            // The object path must name the debug variant, a linkage folder and one of the two
            // source stems with an .o suffix.
            assertTrue(arguments.get(arguments.size() - 2).matches("build/obj/main/debug/(static|shared)/(lib|other)\\.o"), arguments.toString());
        }

        var release = read("release");
        assertEquals(4, release.size());
        // Only the first release entry is checked, for the shared define, the standard and the
        // release flag.
        assertTrue(arguments(release.get(0)).containsAll(List.of("-DVALUE=1", "-std=c++17", "-g0")));
    }

    private List<JsonNode> read(String variant) throws Exception
    {
        var entries = new ArrayList<JsonNode>();
        // readTree gives the top-level array and forEach visits its elements, copying them into a
        // list that supports size and indexed access.
        new ObjectMapper().readTree(dir.resolve("build/meta/" + variant + "/compile_commands.json").toFile()).forEach(entries::add);
        return entries;
    }

    private static List<String> arguments(JsonNode entry)
    {
        var arguments = new ArrayList<String>();
        entry.get("arguments").forEach(it -> arguments.add(it.asText()));
        return arguments;
    }
}

/*
 * Checks that buildTuner settings become properties of the compile and link tasks Gradle creates
 * for each variant. It also checks the flag spellings of the two CommandMapper implementations.
 * The first test uses a static-plus-shared library so all four compile tasks exist, the second
 * turns settings off, and the third calls the mappers directly.
 */
package sybelix.gradle.cpp.buildtuner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;

import org.gradle.language.cpp.tasks.CppCompile;
import org.gradle.nativeplatform.tasks.AbstractLinkTask;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TuningTest
{
    @TempDir
    Path dir;

    @Test
    void settingsBlockSetsGccFlagsOfEachLibraryVariant() throws Exception
    {
        TestProjects.write(dir, "build.gradle", "plugins { id 'cpp-library' }\n" + TestProjects.Header + """
                library { linkage = [Linkage.STATIC, Linkage.SHARED] }
                buildTuner {
                    standard = 17
                    defines { common = ['VALUE = 1', 'FLAG']; linux = ['ON_LINUX']; windows = ['ON_WINDOWS'] }
                    libDirs { common = ['libs'] }
                    libraries { common = ['libfoo.a']; linux = ['-lbar', 'baz.so'] }
                }
                """);
        var tasks = TestProjects.run(dir).getTasks();

        var macros = new HashMap<String, String>();
        macros.put("VALUE", "1");
        // HashMap is used because Map.of rejects null values, and null stands for a macro defined
        // without a value.
        macros.put("FLAG", null);
        // ON_LINUX is present and ON_WINDOWS absent, so only the current platform's defines are
        // added.
        macros.put("ON_LINUX", null);
        var debugStatic = (CppCompile)tasks.getByName("compileDebugStaticCpp");
        assertEquals(macros, debugStatic.getMacros());
        assertEquals(List.of("-std=c++17", "-O0"), debugStatic.getCompilerArgs().get());
        // Even the static debug objects are built as position-independent code.
        assertTrue(debugStatic.isPositionIndependentCode());
        assertFalse(debugStatic.isOptimized());
        assertTrue(debugStatic.isDebuggable());

        var releaseShared = (CppCompile)tasks.getByName("compileReleaseSharedCpp");
        // Release compiles add -g0 and, for a shared library, -flto.
        assertEquals(List.of("-std=c++17", "-g0", "-flto"), releaseShared.getCompilerArgs().get());
        assertTrue(releaseShared.isOptimized());
        assertFalse(releaseShared.isDebuggable());
        // a static library has no link step to take link-time optimization
        assertEquals(List.of("-std=c++17", "-g0"), ((CppCompile)tasks.getByName("compileReleaseStaticCpp")).getCompilerArgs().get());

        // Expected order: rpath, -L with the absolute libs path, start of group, then the common
        // libraries and the linux ones; libfoo.a becomes -lfoo, -lbar stays, baz.so becomes -lbaz.
        var libraryArgs = List.of("-Wl,-rpath=.", "-L" + dir.resolve("libs"), "-Wl,--start-group", "-lfoo", "-lbar", "-lbaz");
        var linkDebug = (AbstractLinkTask)tasks.getByName("linkDebugShared");
        assertEquals(libraryArgs, linkDebug.getLinkerArgs().get());
        assertTrue(linkDebug.getDebuggable().get());
        var linkRelease = (AbstractLinkTask)tasks.getByName("linkReleaseShared");
        // The release link takes the same library arguments followed by -flto and -s, joined into
        // one list.
        assertEquals(List.of(libraryArgs, List.of("-flto", "-s")).stream().flatMap(List::stream).toList(), linkRelease.getLinkerArgs().get());
        assertFalse(linkRelease.getDebuggable().get());
    }

    @Test
    void disabledSettingsDropTheirFlags() throws Exception
    {
        TestProjects.write(dir, "build.gradle", "plugins { id 'cpp-application' }\n" + TestProjects.Header +
                "buildTuner { lto = false; strip = false; rpath = false }\n");
        var tasks = TestProjects.run(dir).getTasks();

        // With lto off, the release compile keeps only -g0.
        assertEquals(List.of("-g0"), ((CppCompile)tasks.getByName("compileReleaseCpp")).getCompilerArgs().get());
        // With strip and rpath off and no libraries listed, both links get no extra arguments.
        assertEquals(List.of(), ((AbstractLinkTask)tasks.getByName("linkRelease")).getLinkerArgs().get());
        assertEquals(List.of(), ((AbstractLinkTask)tasks.getByName("linkDebug")).getLinkerArgs().get());
    }

    @Test
    void gccAndVisualCppCommandLineForms()
    {
        CommandMapper gcc = new TunerGcc();
        CommandMapper visualCpp = new TunerVisualCpp();

        // GCC form: -D and -I prefixes, -c alone, and an object suffix without a dot.
        assertEquals(List.of("-DA", "-DA=1", "-Iinc", "-c", "o"),
                List.of(gcc.getMacro("A"), gcc.getMacro("A", "1"), gcc.getIncludePath("inc"), gcc.getOnlyCompileKey(), gcc.getObjectFileSuffix()));
        // GCC names the object with two tokens, -o then the path.
        assertEquals(List.of("-o", "a.o"), gcc.getObjectOutput("a.o"));
        assertEquals(List.of("/DA", "/DA=1", "/Iinc", "/c", "obj"),
                List.of(visualCpp.getMacro("A"), visualCpp.getMacro("A", "1"), visualCpp.getIncludePath("inc"), visualCpp.getOnlyCompileKey(), visualCpp.getObjectFileSuffix()));
        // The /-prefixed form joins /Fo and the path into one token.
        assertEquals(List.of("/Foa.obj"), visualCpp.getObjectOutput("a.obj"));
    }
}

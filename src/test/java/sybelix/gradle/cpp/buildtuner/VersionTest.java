/*
 * Unit checks of Version parsing: plain and group:name:version-suffix strings, getScheme
 * rebuilding the full string around a new version, and resolving a -? version per platform and
 * tool chain. The two helpers build a DefaultNativePlatform named after its operating system and
 * an anonymous NativeToolChain that carries only a name.
 */
package sybelix.gradle.cpp.buildtuner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.gradle.nativeplatform.platform.internal.DefaultNativePlatform;
import org.gradle.nativeplatform.platform.internal.DefaultOperatingSystem;
import org.gradle.nativeplatform.toolchain.NativeToolChain;
import org.junit.jupiter.api.Test;

class VersionTest
{
    @Test
    void schemesSuffixesAndToolChainVersions()
    {
        var plain = Version.newVersion("1.5");
        assertEquals("1.5", plain.getVersion());
        assertFalse(plain.hasGroup() || plain.hasName() || plain.hasSuffix() || plain.isVariate());
        assertEquals("1.6", plain.getScheme("1.6"));

        var full = Version.newVersion("com.google:gtest:1.12.1-2");
        assertEquals(List.of("com.google", "gtest", "1.12.1", "2"), List.of(full.getGroup(), full.getName(), full.getVersion(), full.getSuffix()));
        // Suffix 2 marks a Clang build.
        assertTrue(full.isCLang() && !full.isMinGW() && !full.isVariate());
        // getVersion("1") swaps the suffix to 1 and getScheme restores group and name, giving
        // com.google:gtest:1.12.1-1.
        assertEquals("com.google:gtest:1.12.1-1", full.getScheme(full.getVersion("1")));

        var variate = Version.newVersion("2.0-?");
        assertTrue(variate.isVariate());
        // GCC on Linux adds no suffix, GCC on Windows adds -1 and Clang adds -2.
        assertEquals("2.0", variate.getVersion(platform("linux"), toolChain("gcc")));
        assertEquals("2.0-1", variate.getVersion(platform("windows"), toolChain("gcc")));
        assertEquals("2.0-2", variate.getVersion(platform("linux"), toolChain("clang")));

        // A string with exactly two colon-separated parts is rejected.
        assertThrows(IllegalArgumentException.class, () -> Version.newVersion("a:b"));
    }

    private static DefaultNativePlatform platform(String operatingSystem)
    {
        return new DefaultNativePlatform(operatingSystem, new DefaultOperatingSystem(operatingSystem), null);
    }

    private static NativeToolChain toolChain(String name)
    {
        return new NativeToolChain()
        {
            @Override
            public String getName()
            {
                return name;
            }

            @Override
            public String getDisplayName()
            {
                return name;
            }
        };
    }
}

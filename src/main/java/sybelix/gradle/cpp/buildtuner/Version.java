/*
 * Parses a version written either bare or as group:name:version, splits an optional suffix off
 * after the last '-', and rewrites the version for a given C++ build target. Instances are
 * immutable: each private constructor sets every field once, and the suffix flags are derived from
 * the suffix already extracted, so extraction must run first. The getVersion overloads pick a
 * toolchain suffix when none is given, getScheme puts group and name back in front, and
 * processVersion chains parsing and rewriting in one call.
 */
package sybelix.gradle.cpp.buildtuner;

import org.gradle.api.Project;
import org.gradle.nativeplatform.platform.NativePlatform;
import org.gradle.nativeplatform.toolchain.GccCompatibleToolChain;
import org.gradle.nativeplatform.toolchain.NativeToolChain;
import org.gradle.nativeplatform.toolchain.internal.clang.ClangToolChain;

class Version
{

    public static final String ToolChainGcc    = "gcc";
    public static final String ToolChainCLang  = "clang";
    public static final String ToolChainMinGW  = "mingw";
    public static final String ToolVisualCpp   = "visualcpp";
    public static final String ToolMSVC        = "msvc";

    private static final String  MainSeparator   = ":";
    /**
     * Only the last occurrence counts when splitting, so hyphens may stay inside the version
     * itself.
     */
    private static final char    SuffixSeparator = '-';
    private static final String  SuffixVariate   = "?";
    /**
     * Suffix chosen for GCC-compatible toolchains on Windows, while SuffixCLang is chosen for
     * clang.
     */
    private static final String  SuffixMinGW     = "1";
    private static final String  SuffixCLang     = "2";

    private final String    scheme;
    private final String    group;
    private final String    name;
    private final String    version;
    private final String    suffix;
    private final boolean   isVariate;
    private final boolean   isMinGW;
    private final boolean   isCLang;


    public String getScheme() {

        return scheme;
    }

    public String getGroup() {

        return group;
    }

    public boolean hasGroup() {

        return group != null;
    }

    public String getName() {

        return name;
    }

    public boolean hasName() {

        return name != null;
    }

    public String getVersion() {

        return version;
    }

    public boolean hasVersion() {

        return version != null;
    }

    public String getSuffix() {

        return suffix;
    }

    public boolean hasSuffix() {

        return suffix != null;
    }

    public boolean isVariate() {

        return isVariate;
    }

    public boolean isMinGW() {

        return isMinGW;
    }

    public boolean isCLang() {

        return isCLang;
    }

    /**
     * Rebuilds group:name:aVersion only when both group and name were parsed, so a bare scheme
     * returns aVersion unchanged; group "org", name "lib" and "1.0-2" give "org:lib:1.0-2".
     */
    public String getScheme(String aVersion) {

        return hasGroup() && hasName() ? getScheme(group, name, aVersion) : aVersion;
    }

    public String getScheme(CppBinaryContainer aContainer, boolean anAssumeCLang) {

        return getScheme(getVersion(aContainer, anAssumeCLang));
    }

    public String getVersion(String aSuffix) {

        return version + SuffixSeparator + aSuffix;
    }

    /**
     * Matches the toolchain by name, ignoring case, and ignores this instance's own suffix; gcc
     * gets "-1" only on Windows, clang gets "-2" on any system, and every other name keeps the
     * plain version.
     */
    public String getVersion(NativePlatform aPlatform, NativeToolChain aToolChain) {

        final String toolChainName = aToolChain.getName().toLowerCase();

        if (aPlatform.getOperatingSystem().isWindows() && toolChainName.equals(ToolChainGcc)) {

            // Default GCC version suffix on Windows - MinGW
            return getVersion(SuffixMinGW);
        }

        if (toolChainName.equals(ToolChainCLang)) {

            // Default clang version suffix
            return getVersion(SuffixCLang);
        }

        // Default version (without suffix)
        return version;
    }

    public String getVersion(CppBinaryContainer aContainer, boolean anAssumeCLang) {

        // An explicit suffix wins, so toolchain detection runs only when the scheme had none.
        if (!hasSuffix()) {

            // Checked before clang, so on Windows a GCC-compatible toolchain gets the MinGW suffix
            // even when anAssumeCLang is true; for example "1.0.0" becomes "1.0.0-1".
            if (aContainer.getTargetMachine().getOperatingSystemFamily().isWindows() &&
                aContainer.getToolChain() instanceof GccCompatibleToolChain) {

                // Default GCC version suffix on Windows - MinGW
                return getVersion(SuffixMinGW);
            }

            // anAssumeCLang forces the clang suffix even when the toolchain is not a
            // ClangToolChain.
            if (anAssumeCLang || aContainer.getToolChain() instanceof ClangToolChain) {

                // Default clang version suffix
                return getVersion(SuffixCLang);
            }

            // Default version (without suffix)
            return version;
        }

        // Use explicitly specified suffix
        return getVersion(suffix);
    }

    /**
     * Create new instance of version as be specified in the scheme syntax.
     * @param       aScheme - the scheme of version format.
     * Examples:<br>
     * <i>"1.0.0"</i> or <i>"group:name:1.0.0"</i> - concrete version <br>
     * <i>"1.0.0-?"</i> - version with variate suffix<br>
     * @return new instance
     */
    public static Version newVersion(final String aScheme) {

        return new Version(aScheme);
    }

    /**
     * Create new instance of version from project instance.
     * @param       aProject - the gradle project instance.
     * @return      new instance or null.
     */
    public static Version newVersion(final Project aProject) {

        final Object version = aProject.getVersion();
        // The project version is an Object, and any non-String value yields null, so callers must
        // check the result.
        if (version instanceof String) {

            return newVersion((String)version);
        }

        return null;
    }

    /**
     * Create new instance of version.
     * @param       aGroup - version group.
     * @param       aName - version name.
     * @param       aVersion - version with suffix.
     * @return new instance.
     */
    public static Version newVersion(final String aGroup, final String aName, final String aVersion) {

        return new Version(aGroup, aName, aVersion);
    }

    public static String processVersion(final String aVersionScheme, final CppBinaryContainer aContainer, boolean anAssumeCLang) {

        // Throws IllegalArgumentException for a malformed scheme; for example "org:lib:1.0" with
        // anAssumeCLang on a non-Windows target returns "org:lib:1.0-2".
        return newVersion(aVersionScheme).getScheme(aContainer, anAssumeCLang);
    }

    public static String processVersion(final String aGroup,
                                        final String aName,
                                        final String aVersion,
                                        final CppBinaryContainer aContainer,
                                        boolean anAssumeCLang) {

        return newVersion(aGroup, aName, aVersion).getScheme(aContainer, anAssumeCLang);
    }

    private Version(final String aScheme) {

        // Only the stored scheme is trimmed, and the split below works on the original string.
        scheme = aScheme.trim();

        final String[] chunks = aScheme.split(MainSeparator);
        // Split drops empty trailing chunks, so "a:b:" gives two chunks and is rejected, while
        // "a::1.0" gives three chunks with an empty name.
        if (chunks.length != 1 && chunks.length != 3) {

            throw new IllegalArgumentException("Invalid version scheme: " + aScheme);
        }

        group = extractGroup(chunks);
        name = extractName(chunks);
        version = extractVersion(chunks, false);
        suffix = extractVersion(chunks, true);

        // Flags compare the whole suffix, so "1.0-?" is variate but "1.0-x?" is not.
        isVariate = isSuffix(SuffixVariate);
        isMinGW = isSuffix(SuffixMinGW);
        isCLang = isSuffix(SuffixCLang);
    }

    private Version(final String aGroup, final String aName, final String aVersion) {

        scheme = getScheme(aGroup, aName, aVersion);
        group = aGroup;
        name = aName;
        version = extractVersion(aVersion, false);
        suffix = extractVersion(aVersion, true);

        isVariate = isSuffix(SuffixVariate);
        isMinGW = isSuffix(SuffixMinGW);
        isCLang = isSuffix(SuffixCLang);
    }

    private boolean isSuffix(final String aSuffix) {

        return suffix != null && suffix.equals(aSuffix);
    }

    private static String extractGroup(final String[] chunks) {

        return chunks.length > 1 ? chunks[0] : null;
    }

    private static String extractName(final String[] chunks) {

        return chunks.length > 1 ? chunks[1] : null;
    }

    private static String extractVersion(final String[] chunks, final boolean extractSuffix) {

        // With three chunks the version part is the third one, and otherwise it is the only chunk.
        final String source = chunks.length > 2 ? chunks[2] : chunks[0];

        return extractVersion(source, extractSuffix);
    }

    private static String extractVersion(final String aSource, final boolean extractSuffix) {

        // "1.0-rc-2" gives version "1.0-rc" and suffix "2", while "1.0-" gives an empty but
        // non-null suffix, so hasSuffix is true.
        final int index = aSource.lastIndexOf(SuffixSeparator);
        if (index < 0) {

            // Without a separator the whole source is the version and the suffix is null.
            return extractSuffix ? null : aSource;
        }

        return extractSuffix ? aSource.substring(index + 1) : aSource.substring(0, index);
    }

    /**
     * Joins the three parts with ':' in the same layout the string constructor splits.
     */
    private static String getScheme(final String aGroup, final String aName, final String aVersion) {

        return aGroup + MainSeparator + aName + MainSeparator + aVersion;
    }
}

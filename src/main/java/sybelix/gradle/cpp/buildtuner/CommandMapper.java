/*
 * Translates build settings into compiler arguments for one toolchain, such as macros, include
 * paths, compile-only mode and object-file output naming.
 */
package sybelix.gradle.cpp.buildtuner;

import java.util.List;

import org.gradle.nativeplatform.toolchain.NativeToolChain;

interface CommandMapper
{
    boolean isApplicable(NativeToolChain toolChain);

    String getMacro(String macro);

    String getMacro(String macro, String value);

    String getIncludePath(String include);

    String getOnlyCompileKey();

    List<String> getObjectOutput(String objectFile);

    String getObjectFileSuffix();
}

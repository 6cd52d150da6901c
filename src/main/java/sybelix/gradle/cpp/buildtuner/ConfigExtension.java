/*
 * Holds the build settings a project declares in its extension block. Scalar options are lazy
 * Gradle properties created through the injected ObjectFactory, and each has a has… check that
 * reports whether a value was set. Defines, dependencies, library directories and libraries are
 * per-platform string collections. Each of those can be edited through its getter or through a
 * configure block that receives the same container.
 */
package sybelix.gradle.cpp.buildtuner;

import java.util.Collection;

import javax.inject.Inject;

import org.gradle.api.Action;
import org.gradle.api.model.ObjectFactory;
import org.gradle.api.provider.Property;

@SuppressWarnings("unused")
public class ConfigExtension
{
    private final Property<Boolean> lto;
    private final Property<Boolean> rpath;
    private final Property<Boolean> strip;

    private final Property<String> gtest;

    private final Property<Boolean> preferCLang;
    private final Property<Integer> standard;
    private final Property<Boolean> generateCompileCommands;

    /**
     * Properties start without a value, so every has… check is false until the build script sets
     * it.
     */
    @Inject
    public ConfigExtension(ObjectFactory factory)
    {
        lto = factory.property(Boolean.class);
        rpath = factory.property(Boolean.class);
        strip = factory.property(Boolean.class);
        gtest = factory.property(String.class);
        preferCLang = factory.property(Boolean.class);
        generateCompileCommands = factory.property(Boolean.class);
        standard = factory.property(Integer.class);
    }

    public Property<Boolean> getLto()
    {
        return lto;
    }

    public boolean hasLto()
    {
        return lto.isPresent();
    }

    public Property<Boolean> getRpath()
    {
        return rpath;
    }

    public boolean hasRpath()
    {
        return rpath.isPresent();
    }

    public Property<Boolean> getStrip()
    {
        return strip;
    }

    public boolean hasStrip()
    {
        return strip.isPresent();
    }

    public Property<String> getGtest()
    {
        return gtest;
    }

    public boolean hasGtest()
    {
        // A value of only whitespace counts as not set, so it does not make the plugin add the
        // test repository.
        return gtest.isPresent() && !gtest.get().trim().isEmpty();
    }

    public Property<Boolean> getPreferCLang()
    {
        return preferCLang;
    }

    /**
     * There is no has… check for this option; the plugin reads it with getOrElse(false), so unset
     * means off.
     */
    public Property<Boolean> getGenerateCompileCommands() { return generateCompileCommands; }

    public boolean hasPreferCLang()
    {
        return preferCLang.isPresent();
    }

    public Property<Integer> getStandard()
    {
        return standard;
    }

    public boolean hasStandard()
    {
        return standard.isPresent();
    }

    public PlatformContainer<Collection<String>> getDependencies() { return dependencies; }

    public PlatformContainer<Collection<String>> getDefines() { return defines; }

    public PlatformContainer<Collection<String>> getLibDirs() { return libDirs; }

    public PlatformContainer<Collection<String>> getLibraries() { return libraries; }

    /**
     * The block acts on the same container that getDependencies returns, so both ways of setting
     * values edit the same data.
     */
    public void dependencies(Action<? super PlatformContainer> action) { action.execute(dependencies); }

    public void defines(Action<? super PlatformContainer> action) { action.execute(defines); }

    public void libDirs(Action<? super PlatformContainer> action) { action.execute(libDirs); }

    public void libraries(Action<? super PlatformContainer> action) { action.execute(libraries); }

    private final PlatformContainer<Collection<String>> dependencies = new PlatformContainer<>();
    private final PlatformContainer<Collection<String>> defines = new PlatformContainer<>();
    private final PlatformContainer<Collection<String>> libDirs = new PlatformContainer<>();
    private final PlatformContainer<Collection<String>> libraries = new PlatformContainer<>();
}

/*
 * Configures one C++ binary at a time as a Gradle action. It returns early unless the subclass
 * accepts the binary, then runs the configurator for the Generic variant and afterwards the one
 * for the binary's own variant. A variant's configurator runs only if the subclass lists that
 * variant as supported. Each configurator is requested from the subclass once per variant and kept
 * in a per-instance map. Static helpers gather per-platform values and reduce library names to a
 * bare name for the subclasses, which also supply the CommandMapper methods.
 */
package sybelix.gradle.cpp.buildtuner;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.function.Function;

import sybelix.gradle.cpp.buildtuner.CppBinaryContainer.BuildVariant;
import org.gradle.api.Action;
import org.gradle.nativeplatform.TargetMachine;

abstract class AbstractTuner implements Action<CppBinaryContainer>, CommandMapper
{
    /**
     * Macro value for defines that are switched on without an explicit value.
     */
    protected static final String MacroOn = "1";

    @Override
    public void execute(CppBinaryContainer context)
    {
        // A rejected binary gets neither the Generic nor the variant-specific configuration.
        if (!isApplicableBinary(context))
            return;

        // Generic runs first, so the variant-specific configurator can build on or override what
        // it set.
        processBuildVariant(BuildVariant.Generic, context);
        processBuildVariant(context.getVariant(), context);
    }

    /**
     * At most one prefix (Windows only) and one suffix are removed, whichever matches first. On
     * Windows, " libfoo.a " gives "foo" and "-lbar.dll" gives "bar"; elsewhere "libfoo.so" gives
     * "libfoo".
     */
    protected static String trimLibraryName(String library, boolean isWindows)
    {
        var name = library.trim();

        if (isWindows)
            for (var prefix : LibPrefixes)
            {
                if (name.startsWith(prefix))
                {
                    name = name.substring(prefix.length()).trim();
                    break;
                }
            }

        for (var suffix : LibSuffixes)
        {
            if (name.endsWith(suffix))
            {
                name = name.substring(0, name.length() - suffix.length()).trim();
                break;
            }
        }

        return name;
    }

    protected abstract boolean isApplicableBinary(CppBinaryContainer context);

    protected abstract Collection<BuildVariant> getSupportedBuildVariants();

    protected abstract Action<CppBinaryContainer> getConfigurator(BuildVariant variant);

    /**
     * Ready-made list of all three variants that a subclass can return as its supported set.
     */
    protected static final Collection<BuildVariant> AllBuildVariants = new ArrayList<>()
    {{
        add(BuildVariant.Generic);
        add(BuildVariant.Release);
        add(BuildVariant.Debug);
    }};

    private void processBuildVariant(BuildVariant variant, CppBinaryContainer context)
    {
        // Unsupported variants are skipped, so the subclass is never asked for their configurator.
        if (getSupportedBuildVariants().contains(variant))
            getCachedConfigurator(variant).execute(context);
    }

    private Action<CppBinaryContainer> getCachedConfigurator(BuildVariant variant)
    {
        var configurator = configurators.get(variant);
        if (configurator == null)
        {
            configurator = getConfigurator(variant);
            // A null configurator is not cached, so the subclass is asked again on each later call
            // and the no-op action is used meanwhile.
            if (configurator == null)
                return DefaultConfigurator;

            configurators.put(variant, configurator);
        }

        return configurator;
    }

    /**
     * Common values come first, then Windows or Linux values by the target's OS family; any other
     * OS gets only the common ones. The LinkedHashSet keeps first-seen order and drops duplicates,
     * e.g. common [a,b] plus linux [b,c] gives [a,b,c].
     */
    protected static <T, R> Collection<R> collectValues(PlatformContainer<? extends Collection<T>> container,
                                                        TargetMachine target, Function<T, R> mapFunc)
    {
        var values = new LinkedHashSet<R>();
        processValues(container.getCommon(), values, mapFunc);

        if (target.getOperatingSystemFamily().isWindows())
            processValues(container.getWindows(), values, mapFunc);
        else if (target.getOperatingSystemFamily().isLinux())
            processValues(container.getLinux(), values, mapFunc);

        return values;
    }

    private static <T, R> void processValues(Collection<T> source,
                                             Collection<R> target, Function<T, R> mapFunc)
    {
        // A list the user never set is null and is skipped; items that map to null are dropped.
        if (source != null)
            for (var item : source)
            {
                var value = mapFunc.apply(item);
                if (value != null)
                    target.add(value);
            }
    }

    private static final String[] LibPrefixes = new String[]{"lib", "-l"};
    private static final String[] LibSuffixes = new String[]{".a", ".lib", ".so", ".dll"};

    private final static Action<CppBinaryContainer> DefaultConfigurator = context -> {};
    private final Map<BuildVariant, Action<CppBinaryContainer>> configurators = new HashMap<>();
}

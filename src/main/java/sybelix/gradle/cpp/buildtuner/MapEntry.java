/*
 * Gives AbstractMap.SimpleEntry a shorter package-private name and adds no behaviour of its own.
 */
package sybelix.gradle.cpp.buildtuner;

import java.util.AbstractMap;

class MapEntry<K, V> extends AbstractMap.SimpleEntry<K, V>
{
    public MapEntry(K key, V value)
    {
        super(key, value);
    }
}

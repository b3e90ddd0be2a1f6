// Stand-in for the host's MultiMap: a map with several values a key; get gives the first.
package org.mule.runtime.api.util;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MultiMap<K, V> extends AbstractMap<K, V>
{
    private final Map<K, List<V>> values = new LinkedHashMap<>();

    @Override
    public V get(Object key)
    {
        List<V> all = values.get(key);
        return all == null || all.isEmpty() ? null : all.get(0);
    }

    @Override
    public V put(K key, V value)
    {
        V previous = get(key);
        values.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        return previous;
    }

    public void put(K key, Collection<? extends V> more)
    {
        values.computeIfAbsent(key, k -> new ArrayList<>()).addAll(more);
    }

    public Map<K, ? extends List<V>> toListValuesMap()
    {
        return Collections.unmodifiableMap(values);
    }

    /**
     * The copy stays mutable in this stub, while the host returns a multimap whose changing
     * methods throw UnsupportedOperationException.
     */
    public MultiMap<K, V> toImmutableMultiMap()
    {
        MultiMap<K, V> copy = new MultiMap<>();
        values.forEach(copy::put);
        return copy;
    }

    @Override
    public Set<Entry<K, V>> entrySet()
    {
        Set<Entry<K, V>> entries = new LinkedHashSet<>();
        values.forEach((key, all) -> all.forEach(value -> entries.add(new SimpleImmutableEntry<>(key, value))));
        return entries;
    }
}

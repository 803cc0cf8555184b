/*
 * Row prototype cache backed by a HashMap keyed by row index; put returns the previous prototype
 * for that index or null, and get turns a miss into an empty Optional.
 */
package com.caltenor.libqvd.impl.nio.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class MapRowPrototypeCache implements QVDRowPrototypeCache {
    private final Map<Integer, Long[]> cache;

    public MapRowPrototypeCache(int initialSize) {
        cache = new HashMap<>(initialSize);
    }

    @Override
    public Long[] put(Integer index, Long[] prototype) {
        return cache.put(index, prototype);
    }

    @Override
    public Optional<Long[]> get(Integer index) {
        return Optional.ofNullable(cache.get(index));
    }
}

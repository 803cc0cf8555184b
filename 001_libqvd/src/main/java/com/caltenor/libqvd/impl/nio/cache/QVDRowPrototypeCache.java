/*
 * Caches row prototypes by row index; Factory.create returns the no-op cache when fake is true,
 * and otherwise a map cache with an initial size of 500.
 */
package com.caltenor.libqvd.impl.nio.cache;

import java.util.Optional;

public interface QVDRowPrototypeCache {
    Long[] put(Integer index, Long[] prototype);
    Optional<Long[]> get(Integer index);

    class Factory {
        private Factory() {}

        public static QVDRowPrototypeCache create(boolean fake) {
            return fake ? new FakeCache() : new MapRowPrototypeCache(500);
        }
    }
}

/*
 * No-op cache: put keeps nothing and get always misses, so every row is read from the channel
 * again.
 */
package com.caltenor.libqvd.impl.nio.cache;

import java.util.Optional;

public class FakeCache implements QVDRowPrototypeCache {
    @Override public Long[] put(Integer index, Long[] prototype) {
        return prototype;
    }

    @Override public Optional<Long[]> get(Integer index) {
        return Optional.empty();
    }
}

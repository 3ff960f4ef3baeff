/*
 * Caches one object per name: the first call for a name runs the supplier, and later calls return
 * that same instance. ConcurrentHashMap.computeIfAbsent runs the supplier at most once per name.
 */
package com.calvitro.charon.utils;

import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import rx.functions.Func2;

public class PoolProvider<T> implements Func2<String, Supplier<T>, T> {

    final ConcurrentHashMap<String, T> pools = new ConcurrentHashMap<>();

    @Override
    public T call(String name, Supplier<T> supplier) {
        return pools.computeIfAbsent(name, key -> supplier.get());
    }

}

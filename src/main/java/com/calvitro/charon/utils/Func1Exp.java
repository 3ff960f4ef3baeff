/*
 * Adapts a one-argument function that may throw checked exceptions into an RxJava Func1. Runtime
 * exceptions are rethrown unchanged, and checked ones are wrapped by Guava's Throwables.propagate.
 */
package com.calvitro.charon.utils;

import com.google.common.base.Throwables;

import rx.functions.Func1;

public interface Func1Exp<T1,R> {

    R apply(T1 t) throws Exception;

    static <T1, R> Func1<T1, R> silentFunc1(Func1Exp<T1, R> func) {
        return t1 -> {
            try {
                return func.apply(t1);
            } catch (Exception e) {
                if (e instanceof RuntimeException) {
                    throw (RuntimeException) e;
                } else {
                    Throwables.propagate(e);
                    // Never reached, since propagate always throws.
                    return null;
                }
            }
        };
    }
}

/*
 * Adapts a two-argument callback that may throw checked exceptions into an RxJava Action2. Runtime
 * exceptions pass through unchanged, and checked ones go to Guava's Throwables.propagate, which
 * rethrows them wrapped.
 */
package com.calvitro.charon.utils;

import com.google.common.base.Throwables;

import rx.functions.Action2;

/**
 * @see  com.calvitro.charon.utils.ConsumerExp
 */
public interface Action2Exp<T1,T2> {

    void apply(T1 t1, T2 t2) throws Exception;

    static <T1, T2> Action2<T1, T2> sAction(Action2Exp<T1, T2> func) {
        return (t1, t2) -> {
            try {
                func.apply(t1, t2);
            } catch (Exception e) {
                if (e instanceof RuntimeException) {
                    throw (RuntimeException) e;
                } else {
                    Throwables.propagate(e);
                }
            }
        };
    }
}

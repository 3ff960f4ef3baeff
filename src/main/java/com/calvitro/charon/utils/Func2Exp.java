/*
 * Adapts a two-argument function that may throw checked exceptions into an RxJava Func2, with
 * non-runtime exceptions passed to Guava's Throwables.propagate.
 */
package com.calvitro.charon.utils;

import com.google.common.base.Throwables;

import rx.functions.Func2;

public interface Func2Exp<T1,T2,R> {

    R apply(T1 t1, T2 t2) throws Exception;

    /**
     * Returns the result of func2. Checked exceptions are rethrown wrapped.
     */
    static <T1, T2, R> Func2<T1, T2, R> silent(Func2Exp<T1, T2, R> func2) {
        return (t1, t2) -> {
            try {
                return func2.apply(t1, t2);
            } catch (Exception e) {
                if (e instanceof RuntimeException) {
                    throw (RuntimeException) e;
                } else {
                    Throwables.propagate(e);
                }
            }
            // Reached only after the catch, which cannot finish normally because propagate always
            // throws. The return is there for the compiler.
            return null;
        };
    }
}

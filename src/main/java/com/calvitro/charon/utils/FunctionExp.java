/*
 * Turns a function that may throw checked exceptions into a java.util.function.Function. Runtime
 * exceptions pass unchanged, and checked ones are wrapped by Guava's Throwables.propagate.
 */
package com.calvitro.charon.utils;

import com.google.common.base.Throwables;

import java.util.function.Function;

public interface FunctionExp<T,R> {

    R apply(T t) throws Exception;

    static <T, R> Function<T, R> silentFunction(FunctionExp<T, R> function) {
        return t -> {
            try {
                return function.apply(t);
            } catch (Exception e) {
                if (e instanceof RuntimeException) {
                    throw (RuntimeException) e;
                } else {
                    Throwables.propagate(e);
                    return null;
                }
            }
        };
    }
}

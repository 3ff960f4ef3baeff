/*
 * Turns a consumer that may throw checked exceptions into a java.util.function.Consumer. Runtime
 * exceptions are rethrown as they are, and checked ones are wrapped by Guava's
 * Throwables.propagate.
 */
package com.calvitro.charon.utils;

import com.google.common.base.Throwables;

import java.util.function.Consumer;

public interface ConsumerExp<T> {


    void accept(T t) throws Exception;

    static <T> Consumer<T> silentConsumer(ConsumerExp<T> consumer) {
        return t -> {
            try {
                consumer.accept(t);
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

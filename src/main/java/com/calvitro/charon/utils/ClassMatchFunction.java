/*
 * Builds a type-dispatch function as an immutable chain in which each with or fallback wraps the
 * previous binder and match runs the whole chain. Earlier cases are tried first, and the first
 * non-null result wins, so a handler that returns null passes the target on. If every case yields
 * null, match throws RuntimeException.
 */
package com.calvitro.charon.utils;

import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;

public class ClassMatchFunction<T> {

    private final BiFunction<Object, Function<Object, T>, T> binder;

    private ClassMatchFunction(BiFunction<Object, Function<Object, T>, T> binder) {
        this.binder = binder;
    }

    public static <T> ClassMatchFunction<T> matcher() {
        return new ClassMatchFunction<>((t, u) -> null);
    }

    public T match(Object target) {
        return Optional.ofNullable(binder.apply(target, null))
                .orElseThrow(() -> new RuntimeException("no matching nor no fallback setup"));
    }

    @SuppressWarnings("unchecked")
    public <Y> ClassMatchFunction<T> with(Class<Y> clazz, Function<Y, T> func) {
        return new ClassMatchFunction<>((t, u) -> {
            return Optional.ofNullable(binder.apply(t, u)).orElseGet(() -> {
                // The case also matches subclasses, so with(Number.class, ...) catches an Integer.
                if (clazz.isAssignableFrom(t.getClass())) {
                    return func.apply((Y) t);
                }
                return null;
            });
        });
    }

    public ClassMatchFunction<T> fallback(Function<Object, T> fallback) {
        return new ClassMatchFunction<T>((t, u) -> {
            return Optional.ofNullable(binder.apply(t, u))
                    .orElseGet(() -> fallback.apply(t));
        });
    }
}

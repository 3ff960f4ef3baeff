/*
 * Declares a repeatable, type-level annotation that pairs a content type with a decoder class
 * turning an observable of byte chunks plus a target type into an observable result; several of
 * them are gathered in Decoders.
 */
package com.calvitro.charon.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Type;
import java.util.function.BiFunction;

import rx.Observable;

/**
 * Content decoder
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Repeatable(Decoders.class)
public @interface Decoder {

    /**
     * Content type this decoder is registered for; empty unless set.
     */
    String contentType() default "";

    /**
     * Class of the decoding function; if unset it is DEFAULT below.
     */
    Class<? extends BiFunction<Observable<byte[]>, Type, Observable>> decoder() default DEFAULT.class;

    class DEFAULT implements BiFunction<Observable<byte[]>, Type, Observable> {
        /**
         * Returns null rather than an observable.
         */
        @Override
        public Observable<Object> apply(Observable<byte[]> observable, Type type) {
            return null;
        }
    }
}

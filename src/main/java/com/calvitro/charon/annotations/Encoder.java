/*
 * Declares a repeatable, type-level annotation that pairs a content type with an encoder class
 * mapping an EncodeRequest to an observable EncodeResult; repeated uses are collected into
 * Encoders.
 */
package com.calvitro.charon.annotations;

import com.calvitro.charon.encdec.EncodeRequest;
import com.calvitro.charon.encdec.EncodeResult;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.function.Function;

import rx.Observable;

/**
 * Content encoder
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Repeatable(Encoders.class)
public @interface Encoder {

    /**
     * Content type this encoder is registered for; empty unless set.
     */
    String contentType() default "";

    /**
     * Class of the encoding function; when left out the annotation reports DEFAULT.
     */
    Class<? extends Function<EncodeRequest, Observable<EncodeResult>>> encoder() default DEFAULT.class;

    class DEFAULT implements Function<EncodeRequest, Observable<EncodeResult>> {

        @Override
        public Observable<EncodeResult> apply(EncodeRequest request) {
            // Returns null instead of an observable.
            return null;
        }
    }
}

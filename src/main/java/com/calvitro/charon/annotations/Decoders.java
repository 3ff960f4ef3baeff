/*
 * Container that lets Decoder be repeated on one type.
 */
package com.calvitro.charon.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Decoders {

    /**
     * The Decoder annotations placed on the type, in declared order.
     */
    Decoder[] value();
}

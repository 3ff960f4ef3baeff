package com.calvitro.charon.encdec;

import java.lang.reflect.AnnotatedElement;

/**
 * A representation of an encode request containing the values received and the Java reflection representation of the values
 *
 */
public interface EncodeRequest {

    /**
     * The incoming values
     * @return values
     */
    Object[] values();

    /**
     * The incoming Java reflection representation of the values
     * @return array of Java reflection {@link java.lang.reflect.AnnotatedElement}
     */
    AnnotatedElement[] parameters();

}

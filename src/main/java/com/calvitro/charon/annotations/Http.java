package com.calvitro.charon.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks HTTP charon. The value is the client id that settings are looked up under, and url is
 * used as base url for invoking remote HTTP request.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Http {

    /**
     * Client id given as the annotation value: configuration keys such as "url" are looked up
     * under it first. Defaults to empty, like url.
     */
    String value() default "";

    /**
     * HTTP charon target URL.
     *
     * @return URL of HTTP charon.
     */
    String url() default "";
}

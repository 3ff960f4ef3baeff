package com.calvitro.charon.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks HTTP charon. Contained value or url are used as base url for invoking remote HTTP request.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Http {

    /**
     * Base URL given as the annotation value. url is a second attribute for it, and both default
     * to empty.
     */
    String value() default "";

    /**
     * HTTP charon target URL.
     *
     * @return URL of HTTP charon.
     */
    String url() default "";
}

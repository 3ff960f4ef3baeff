package com.calvitro.charon.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Disposition annotation marks given parameter / field / method as content disposition.
 * <br>Name of disposition is set to 'file' by default.
 */
@Target(value = {ElementType.PARAMETER, ElementType.METHOD, ElementType.FIELD})
@Retention(value = RetentionPolicy.RUNTIME)
@Documented
public @interface Disposition {

    // Content type of the disposition part. Empty by default.
    String contentType() default "";

    String name() default "file";

    // Defaults to the literal text "fileName".
    String fileName() default "fileName";
}

package com.calvitro.charon.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * One HTTP header sent by the annotated method. Name and value may hold ${placeholders}.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Repeatable(Headers.class)
public @interface Header {

    String name();

    String val();
}

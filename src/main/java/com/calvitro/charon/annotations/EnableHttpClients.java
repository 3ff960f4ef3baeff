package com.calvitro.charon.annotations;

import com.calvitro.charon.HttpClientsRegistrar;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * Registers every {@link Http} interface found in the given packages as a Spring bean. With no
 * package given, the package of the annotated configuration class is scanned. A non-empty classes
 * registers just those interfaces.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Import(HttpClientsRegistrar.class)
public @interface EnableHttpClients {

    String[] value() default {};

    String[] basePackages() default {};

    Class<?>[] basePackageClasses() default {};

    Class<?>[] classes() default {};
}

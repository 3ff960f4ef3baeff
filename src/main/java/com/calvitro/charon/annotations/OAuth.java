package com.calvitro.charon.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Use OAuth to authenticate http requests.
 */
@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface OAuth {
    /**
     * OAuth client id.
     *
     * @return OAuth client id
     */
    String clientId() default "";

    /**
     * OAuth client secret.
     *
     * @return OAuth client secret
     */
    String clientSecret() default "";

    /**
     * OAuth scope.
     *
     * @return OAuth scope
     */
    String scope() default "";

    /**
     * OAuth url.
     *
     * @return OAuth url
     */
    String url() default "";

}

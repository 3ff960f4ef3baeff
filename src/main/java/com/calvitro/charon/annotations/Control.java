package com.calvitro.charon.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Controls timeout, retries and concurrency of the operations to the service.
 * <p>
 * A method/type with this annotation and no attributes set will use the default attribute values.
 * </p>
 * <p>
 * Instead of putting it at interface level, it can also be defined at interface method level.
 * </p>
 */
@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface Control {

    /**
     * Set the timeout for the operation.
     *
     * @return the timeout
     */
    String timeout() default "-1";

    // Retry count. Like timeout and maxConcurrentRequests, it is held as a String and defaults to
    // "-1".
    String retries() default "-1";

    // Pause between retries. Defaults to "100", while blockWait defaults to "1000".
    String retriesInterval() default "100";

    // Applied when the connection pool is exhausted. The default fails with an exception.
    ExhaustedPoolStrategy exhaustedPoolStrategy() default ExhaustedPoolStrategy.exceptionOnError;

    /**
     * Sets max concurrent operation calls allowed.
     *
     * @return max number of concurrent operation calls
     */
    String maxConcurrentRequests() default "-1";

    /**
     * Sets how long a call may block waiting for a free slot.
     *
     * @return the block wait time
     */
    String blockWait() default "1000";

}

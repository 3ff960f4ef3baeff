package com.calvitro.charon.annotations;

/**
 * Strategy to use when connection pool is exhausted.
 *
 */
public enum ExhaustedPoolStrategy {
    /**
     * Fails with an exception.
     * This is the default behaviour.
     */
    exceptionOnError,
    /**
     * Returns the error inline.
     */
    exceptionInline,
    /**
     * Waits for a connection to become available.
     */
    blocking,
    /**
     * Disables this feature.
     */
    disabled
}

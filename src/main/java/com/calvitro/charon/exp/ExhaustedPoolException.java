/*
 * Unchecked exception outside the HTTP status hierarchy, with an optional message.
 */
package com.calvitro.charon.exp;

@SuppressWarnings("serial")
public class ExhaustedPoolException extends RuntimeException {

    public ExhaustedPoolException() {
    }

    public ExhaustedPoolException(String message) {
        super(message);
    }
}

/*
 * Signals status 304 and extends ClientException, so a handler catching ClientException also
 * receives it. toException prefers it over RedirectionException.
 */
package com.calvitro.charon.exp;

import rx.Observable;

public class NotModifiedException extends ClientException {
    public NotModifiedException(Integer code, String message) {
        super(code, message);
    }

    public NotModifiedException(Integer code, String message, Observable<String> serverMessage) {
        super(code, message, serverMessage);
    }
}

/*
 * Signals status 405. toException chooses it over ClientException because its exact match has the
 * higher level.
 */
package com.calvitro.charon.exp;

import rx.Observable;

public class NotAllowedException extends ClientException{
    public NotAllowedException(Integer code, String message) {
        super(code, message);
    }

    public NotAllowedException(Integer code, String message, Observable<String> serverMessage) {
        super(code, message, serverMessage);
    }
}

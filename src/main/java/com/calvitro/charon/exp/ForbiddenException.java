/*
 * Signals status 403. toException instantiates it reflectively by its three-argument constructor,
 * which forwards to ClientException.
 */
package com.calvitro.charon.exp;

import rx.Observable;

public class ForbiddenException extends ClientException{
    public ForbiddenException(Integer code, String message) {
        super(code, message);
    }

    public ForbiddenException(Integer code, String message, Observable<String> serverMessage) {
        super(code, message, serverMessage);
    }
}

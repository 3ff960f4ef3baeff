/*
 * Signals status 401. Both constructors forward unchanged to ClientException, and toException uses
 * the three-argument one.
 */
package com.calvitro.charon.exp;

import rx.Observable;

public class NotAuthorizedException extends ClientException{
    public NotAuthorizedException(Integer code, String message) {
        super(code, message);
    }

    public NotAuthorizedException(Integer code, String message, Observable<String> serverMessage) {
        super(code, message, serverMessage);
    }
}

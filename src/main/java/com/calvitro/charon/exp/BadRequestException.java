/*
 * Signals status 400. Both constructors pass straight to ClientException, and toException builds
 * it reflectively through the three-argument one.
 */
package com.calvitro.charon.exp;

import rx.Observable;

public class BadRequestException extends ClientException{
    public BadRequestException(Integer code, String message) {
        super(code, message);
    }

    public BadRequestException(Integer code, String message, Observable<String> serverMessage) {
        super(code, message, serverMessage);
    }
}

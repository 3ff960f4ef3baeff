/*
 * Signals status 409. toException creates it reflectively through the three-argument constructor,
 * which forwards to ClientException.
 */
package com.calvitro.charon.exp;

import rx.Observable;

public class ConflictException extends ClientException{
    public ConflictException(Integer code, String message) {
        super(code, message);
    }

    public ConflictException(Integer code, String message, Observable<String> serverMessage) {
        super(code, message, serverMessage);
    }
}

/*
 * Signals status 406. toException reaches it reflectively through the three-argument constructor,
 * which forwards to ClientException.
 */
package com.calvitro.charon.exp;

import rx.Observable;

public class NotAcceptableException extends ClientException{
    public NotAcceptableException(Integer code, String message) {
        super(code, message);
    }

    public NotAcceptableException(Integer code, String message, Observable<String> serverMessage) {
        super(code, message, serverMessage);
    }
}

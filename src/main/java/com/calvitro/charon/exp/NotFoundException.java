/*
 * Signals status 404. toException builds it by reflection through the constructor that takes code,
 * message and server message.
 */
package com.calvitro.charon.exp;

import rx.Observable;

public class NotFoundException extends ClientException {

    public NotFoundException(Integer code, String message) {
        super(code, message);
    }

    public NotFoundException(Integer code, String message, Observable<String> serverMessage) {
        super(code, message, serverMessage);
    }
}

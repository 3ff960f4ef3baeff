/*
 * Signals status 500. Its exact level-9 match takes precedence over the general ServerException
 * range in toException.
 */
package com.calvitro.charon.exp;

import rx.Observable;

public class InternalServerException extends ServerException {
    public InternalServerException(Integer code, String message) {
        super(code, message);
    }

    public InternalServerException(Integer code, String message, Observable<String> serverMessage) {
        super(code, message, serverMessage);
    }
}

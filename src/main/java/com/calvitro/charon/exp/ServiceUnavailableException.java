/*
 * Signals status 503. Its exact level-9 match beats the level-1 ServerException range, which also
 * accepts 503 in toException.
 */
package com.calvitro.charon.exp;

import rx.Observable;

public class ServiceUnavailableException extends ServerException{
    public ServiceUnavailableException(Integer code, String message) {
        super(code, message);
    }

    public ServiceUnavailableException(Integer code, String message, Observable<String> serverMessage) {
        super(code, message, serverMessage);
    }
}

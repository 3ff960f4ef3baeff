/*
 * Signals status 505. As a ServerException subclass, toException selects it ahead of the general
 * 500-599 range by its higher level.
 */
package com.calvitro.charon.exp;

import rx.Observable;

public class NotSupportedException extends ServerException {
    public NotSupportedException(Integer code, String message) {
        super(code, message);
    }

    public NotSupportedException(Integer code, String message, Observable<String> serverMessage) {
        super(code, message, serverMessage);
    }
}

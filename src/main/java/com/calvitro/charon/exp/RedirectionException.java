/*
 * Base type for 3xx statuses. toException uses it for any code from 300 to 399 except 304, which
 * has its own exact match.
 */
package com.calvitro.charon.exp;

import rx.Observable;

public class RedirectionException extends HttpException {
    public RedirectionException(Integer code, String message) {
        super(code, message);
    }

    public RedirectionException(Integer code, String message, Observable<String> serverMessage) {
        super(code, message, serverMessage);
    }
}

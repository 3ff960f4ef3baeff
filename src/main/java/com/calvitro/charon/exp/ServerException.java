/*
 * Base type for 5xx statuses. toException picks it for codes from 500 to 599 that lack an exact
 * match, e.g. 502.
 */
package com.calvitro.charon.exp;

import rx.Observable;

public class ServerException extends HttpException {
    public ServerException(Integer code, String message) {
        super(code, message);
    }

    public ServerException(Integer code, String message, Observable<String> serverMessage) {
        super(code, message, serverMessage);
    }
}

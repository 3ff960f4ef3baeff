/*
 * Base type for 4xx statuses. toException picks it for any code from 400 to 499 that no more
 * specific constant matches exactly.
 */
package com.calvitro.charon.exp;

import rx.Observable;

/**
 * 4xx HTTP Status Code Exceptions
 */
@SuppressWarnings("serial")
public class ClientException extends HttpException {

    public ClientException(Integer code, String message) {
        super(code, message);
    }

    public ClientException(Integer code, String message, Observable<String> serverMessage) {
        super(code, message, serverMessage);
    }
}

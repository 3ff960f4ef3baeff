/*
 * Wraps a non-null string as an encode result. Its headers give the byte length and a plain-text
 * type, and its content emits those bytes as a single item.
 */
package com.calvitro.charon.encdec;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;

import rx.Observable;

public class StringEncodeResult implements EncodeResult {
    private final String string;

    public StringEncodeResult(String string) {
        Preconditions.checkArgument(string != null, "string argument can't be null");
        this.string = string;
    }

    @Override
    public Multimap<String, Object> headers() {
        // The length counts bytes in the platform default charset, not characters, so it matches
        // the array that content() emits.
        return ImmutableMultimap.of(HttpHeaders.CONTENT_LENGTH, string.getBytes().length,
                                    HttpHeaders.CONTENT_TYPE, MediaType.TEXT_PLAIN);
    }

    @Override
    public Observable<byte[]> content() {
        return Observable.just(string.getBytes());
    }
}

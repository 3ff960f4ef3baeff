/*
 * Wraps an existing RawResponse and swaps in a different content stream, which may have another
 * element type. Status, single and list headers, date headers and the header multimap are all
 * forwarded to the wrapped response. Only content() returns the Observable passed to the
 * constructor.
 */
package com.calvitro.charon;

import com.google.common.collect.Multimap;

import java.util.Date;
import java.util.List;
import java.util.Optional;

import javax.ws.rs.core.Response;

import rx.Observable;

public class DelegateRawResponse<T, R>  extends RawResponse<T> {
    private final RawResponse<R> response;
    private final Observable<T> content;
    public DelegateRawResponse(RawResponse<R> response, Observable<T> content) {
        this.response = response;
        this.content = content;
    }

    @Override
    public Optional<String> header(String name) {
        return response.header(name);
    }

    @Override
    public List<String> headerList(String name) {
        return response.headerList(name);
    }

    /**
     * The wrapped response's own content is never used here, only the Observable given at
     * construction.
     */
    @Override
    public Observable<T> content() {
        return this.content;
    }

    @Override
    public Optional<Date> headerDate(String name) {
        return response.headerDate(name);
    }

    @Override
    public Response.Status status() {
        return response.status();
    }

    @Override
    public Multimap<String, String> headers() {
        return response.headers();
    }
}

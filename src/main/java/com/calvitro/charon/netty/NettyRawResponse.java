/*
 * Adapts a Netty HttpResponse and a content Observable to RawResponse. The status is resolved to a
 * JAX-RS Response.Status when the code is a known one; otherwise the numeric code and reason
 * phrase come straight from the Netty response. Header lookups delegate to the Netty headers, and
 * headers() converts them through CharonUtils on each call.
 */
package com.calvitro.charon.netty;

import com.google.common.collect.Multimap;
import com.calvitro.charon.RawResponse;
import com.calvitro.charon.utils.CharonUtils;

import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpResponse;

import java.util.Date;
import java.util.List;
import java.util.Optional;

import javax.ws.rs.core.Response;

import rx.Observable;

public class NettyRawResponse<T> extends RawResponse<T> {

    private final Observable<T> content;
    private final Response.Status status;
    private final HttpHeaders headers;
    private final int statusCode;
    private final String statusReasonPhrase;

    public NettyRawResponse(HttpResponse response, Observable<T> content) {
        headers = response.headers();
        this.content = content;
        status = Response.Status.fromStatusCode(response.status().code());
        // fromStatusCode returns null for codes it does not know, for example 599; status() then
        // returns null while getStatusCode gives 599 and the Netty reason phrase.
        if (status == null) {
            statusCode = response.status().code();
            statusReasonPhrase = response.status().reasonPhrase();
        } else {
            statusCode = status.getStatusCode();
            statusReasonPhrase = status.getReasonPhrase();
        }
    }

    @Override
    public int getStatusCode() {
        return statusCode;
    }

    @Override
    public String getStatusReasonPhrase() {
        return statusReasonPhrase;
    }

    @Override
    public Optional<String> header(String header) {
        // Netty returns the first value for a repeated header and null for a missing one, which
        // becomes an empty Optional.
        return Optional.ofNullable(headers.get(header));
    }

    @Override
    public List<String> headerList(String header) {
        return headers.getAll(header);
    }

    @Override
    public Observable<T> content() {
        return content;
    }

    @Override
    public Optional<Date> headerDate(String header) {
        // getTimeMillis returns null when the header is missing or is not a valid HTTP date, so
        // both cases give an empty Optional.
        return Optional.ofNullable(headers.getTimeMillis(header)).map(Date::new);
    }

    @Override
    public Response.Status status() {
        return status;
    }

    @Override
    public Multimap<String, String> headers() {
        return CharonUtils.convertHttpHeaders(headers);
    }
}

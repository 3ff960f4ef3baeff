/*
 * Turns the headers of an HTTP response into typed values, leaving subclasses to supply the
 * status, the header lookups and the body as an Observable. Single-valued accessors go through
 * buildOptional, which maps the value header() returns. List accessors go through buildList, which
 * takes every value from headerList, splits each on commas, trims the parts and maps them.
 * Exceptions thrown by the valueOf mappers reach the caller.
 */
package com.calvitro.charon;

import com.google.common.collect.Multimap;
import com.calvitro.charon.utils.FunctionExp;

import java.net.URL;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.NewCookie;
import javax.ws.rs.core.Response;

import rx.Observable;

public abstract class RawResponse<T> {
    public RawResponse() {
    }

    public abstract Response.Status status();

    public abstract Optional<Date> headerDate(String header);

    public abstract Multimap<String, String> headers();

    /**
     * A Content-Length of 0 is reported as empty, the same as a missing header; a non-numeric
     * value throws NumberFormatException.
     */
    public Optional<Integer> contentLength() {
        Optional<Integer> length = this.buildOptional("Content-Length", (s) -> {
            return Integer.valueOf(s);
        });
        return length.flatMap((l) -> {
            return l==0 ? Optional.empty() : Optional.of(l);
        });
    }

    public Optional<String> contentType() {
        return this.buildOptional("Content-Type", Function.identity());
    }

    public List<String> links() {
        return this.buildList("Link", Function.identity());
    }

    public Optional<Long> age() {
        return this.buildOptional("Age", Long::valueOf);
    }

    /**
     * Each part must match an HttpMethod name exactly: "GET, POST" gives [GET, POST], while "get"
     * throws IllegalArgumentException.
     */
    public List<HttpMethod> allows() {
        return this.buildList("Allow", HttpMethod::valueOf);
    }

    /**
     * Each directive is parsed on its own, so "no-cache, max-age=0" yields two CacheControl
     * objects.
     */
    public List<CacheControl> cacheControls() {
        return this.buildList("Cache-Control", CacheControl::valueOf);
    }

    public List<String> contentEncodings() {
        return this.buildList("Content-Encoding", Function.identity());
    }

    /**
     * The whole value is not split, so it must equal one constant name such as chunked.
     */
    public Optional<TransferEncoding> transferEncoding() {
        return this.buildOptional("Transfer-Encoding", TransferEncoding::valueOf);
    }

    /**
     * setLanguage accepts only a language subtag, so "en" works while en-US throws
     * IllformedLocaleException.
     */
    public List<Locale> contentLanguages() {
        return this.buildList("Content-Language", (lang) -> {
            return (new Locale.Builder()).setLanguage(lang).build();
        });
    }

    public abstract Optional<String> header(String header);

    public abstract List<String> headerList(String header);

    public abstract Observable<T> content();

    public Optional<Date> date() {
        return this.headerDate("Date");
    }

    public Optional<String> eTag() {
        return this.header("ETag");
    }

    public Optional<Date> expires() {
        return this.headerDate("Expires");
    }

    public Optional<Date> lastModified() {
        return this.headerDate("Last-Modified");
    }

    public Optional<URL> location() {
        return this.buildOptional("Location", FunctionExp.silentFunction(URL::new));
    }

    public Optional<String> server() {
        return this.header("Server");
    }

    /**
     * Stream::of keeps each Set-Cookie value whole, because cookie attributes such as Expires
     * dates contain commas.
     */
    public List<NewCookie> getSetCookies() {
        return this.buildList("Set-Cookie", NewCookie::valueOf, Stream::of);
    }

    public Optional<Long> headerLong(String header) {
        return this.buildOptional(header, Long::valueOf);
    }

    public Optional<Integer> headerInt(String header) {
        return this.buildOptional(header, Integer::valueOf);
    }

    public Optional<Boolean> headerBoolean(String header) {
        return this.buildOptional(header, Boolean::valueOf);
    }

    public int getStatusCode() {
        return this.status().getStatusCode();
    }

    public String getStatusReasonPhrase() {
        return this.status().getReasonPhrase();
    }

    protected <R> Optional<R> buildOptional(String header, Function<String, R> fun) {
        return this.header(header).map(fun);
    }

    protected <R> List<R> buildList(String header, Function<String, R> fun) {
        // Splits on every comma with no quoting rules, so a quoted value containing a comma is
        // broken apart.
        return this.buildList(header, fun, (str) -> {
            return Arrays.stream(str.split(","));
        });
    }

    protected <R> List<R> buildList(String header, Function<String, R> fun, Function<String, Stream<String>> separator) {
        // When headerList returns no values, the result is an empty list.
        return this.headerList(header).stream().flatMap(separator).map(String::trim).map(fun).collect(Collectors.toList());
    }

    public static enum TransferEncoding {
        chunked,
        compress,
        deflate,
        gzip,
        identity;

        private TransferEncoding() {
        }
    }
}

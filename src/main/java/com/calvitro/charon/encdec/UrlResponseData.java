/*
 * Turns an encoded body fetched from a URL into multipart response data. It first checks that both
 * the length and type headers are present, then derives the part's file name from the URL.
 */
package com.calvitro.charon.encdec;

import com.google.common.base.Preconditions;
import com.calvitro.charon.annotations.Disposition;

import java.net.URL;
import java.util.function.BiFunction;

import javax.ws.rs.core.HttpHeaders;

import org.apache.commons.lang3.StringUtils;

class UrlResponseData implements BiFunction<Disposition, EncodeResult, MultipartEncoder.ResponseData> {
    private final URL url;

    UrlResponseData(URL url) {
        Preconditions.checkNotNull(url, "url must not be null");
        this.url = url;
    }

    @Override
    public MultipartEncoder.ResponseData apply(Disposition disposition, EncodeResult encodeResult) {
        // Fails with IllegalArgumentException before any header is read, so a missing header gives
        // a clear message instead of NoSuchElementException below.
        Preconditions.checkArgument(encodeResult.headers().containsKey(HttpHeaders.CONTENT_LENGTH), "content-length is not present in the url http response");
        Preconditions.checkArgument(encodeResult.headers().containsKey(HttpHeaders.CONTENT_TYPE), "content-type is not present in the url http response");
    
        Integer cLength = (Integer) encodeResult.headers().get(HttpHeaders.CONTENT_LENGTH).iterator().next();
        String cType = (String) encodeResult.headers().get(HttpHeaders.CONTENT_TYPE).iterator().next();
        // Keeps the text after the last slash and before any query, trimmed; e.g.
        // /dl/report.pdf?x=1 gives report.pdf.
        String file = StringUtils.trimToEmpty(StringUtils.substringBefore(StringUtils.substringAfterLast(url.getFile(), "/"), "?"));
        // A URL file ending in a slash, or with no slash at all, yields an empty name, so the
        // fixed fallback is used.
        String fileName = StringUtils.isEmpty(file) ? "file"  : file;
        
        return new MultipartEncoder.ResponseData(cLength, cType, disposition.name(), fileName, encodeResult.content());
    }
}

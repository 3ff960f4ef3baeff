/*
 * Turns an encoded file body into multipart response data. The length and content type come from
 * the encode result's headers, and the part's file name is the last element of the held path.
 */
package com.calvitro.charon.encdec;

import com.google.common.base.Preconditions;
import com.calvitro.charon.annotations.Disposition;

import java.nio.file.Path;
import java.util.function.BiFunction;

import javax.ws.rs.core.HttpHeaders;

public class PathResponseData implements BiFunction<Disposition, EncodeResult, MultipartEncoder.ResponseData> {
    private final Path path;

    public PathResponseData(Path path) {
        Preconditions.checkNotNull(path, "path must not be null");
        this.path = path;
    }

    @Override
    public MultipartEncoder.ResponseData apply(Disposition disposition, EncodeResult encodeResult) {
        // Takes the first value of each header and casts it. A missing header gives an empty
        // collection, so next() throws NoSuchElementException. A non-Integer length or non-String
        // type throws ClassCastException.
        Integer cLength = (Integer) encodeResult.headers().get(HttpHeaders.CONTENT_LENGTH).iterator().next();
        String cType = (String) encodeResult.headers().get(HttpHeaders.CONTENT_TYPE).iterator().next();
        // Only the last path element is used, e.g. /tmp/a/report.pdf gives report.pdf.
        String fileName =  path.toFile().getName();

        return new MultipartEncoder.ResponseData(cLength, cType, disposition.name(), fileName, encodeResult.content());
    }
}

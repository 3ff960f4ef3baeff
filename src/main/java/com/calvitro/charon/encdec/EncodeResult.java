package com.calvitro.charon.encdec;

import com.google.common.collect.Multimap;

import rx.Observable;

/**
 * Representation of the encode result allowing for multiple headers and a entity as a stream of byte arrays
 * <p>
 * Content is defined as a stream of byte arrays.
 */
public interface EncodeResult {

    /**
     * The headers of the encoded. Should contain a media type and the content length.
     *
     * @return the headers mapping of field name to values. A field may be set by multiple values
     */
    Multimap<String, Object> headers();

    /**
     * A stream of the encoded.
     *
     * @return a stream of the encoded content
     */
    Observable<byte[]> content();
}

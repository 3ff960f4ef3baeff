package com.calvitro.charon.encdec;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import rx.Observable;

/**
 * A byte array based {@link com.calvitro.charon.encdec.EncodeResult}
 * <p/>
 * Headers set with content-length and application/octet-stream
 */
public class ByteArrayEncodeResult implements EncodeResult {

    final byte[] bytes;

    /**
     * Instantiate new result based on a byte array
     * @param bytes actual bytes
     */
    public ByteArrayEncodeResult(byte[] bytes) {
        // Null is rejected up front because headers() reads bytes.length.
        Preconditions.checkArgument(bytes != null, "bytes must not be null");
        // The array is kept as given, so later writes by the caller change the content sent.
        this.bytes = bytes;
    }

    /**
     * {@inheritDoc}
     * @return headers set to Content-Length and Content-Type of application/octet-stream
     */
    @Override
    public Multimap<String, Object> headers() {
        // Content-Length is an Integer. MultipartEncoder casts this header to Integer.
        return ImmutableMultimap.of("Content-Length", bytes.length,
                "Content-Type", "application/octet-stream");
    }

    /**
     * {@inheritDoc}
     * @return the bytes
     */
    @Override
    public Observable<byte[]> content() {
        return Observable.just(bytes);
    }

}

package com.calvitro.charon.encdec;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.validation.constraints.NotNull;

import rx.Observable;
import rx.Subscriber;

/**
 * A OnSubscribe used to convert a Path to an {@link com.calvitro.charon.encdec.EncodeResult}
 * <p>
 * Buffer of 64Kb
 */
class OnPathEncodeResult implements Observable.OnSubscribe<EncodeResult> {

    private final int buffSize;

    private final Path path;

    /**
     * Instantiate from a Path
     *
     * @param path incoming non-null path
     */
    OnPathEncodeResult(@NotNull Path path) {
        Preconditions.checkNotNull(path, "path must not be null");
        this.path = path;
        this.buffSize = 65536;
    }

    /**
     * Instantiate from a Path and buffer size
     *
     * @param path     incoming non-null path
     * @param buffSize size of buffer to use for read
     */
    OnPathEncodeResult(@NotNull Path path, int buffSize) {
        Preconditions.checkNotNull(path, "path must not be null");
        this.path = path;
        this.buffSize = buffSize;
    }


    /**
     * {@inheritDoc}
     *
     * @param subscriber the receiving subscriber
     */
    @Override
    public void call(Subscriber<? super EncodeResult> subscriber) {
        try {
            // Math.toIntExact throws ArithmeticException for files of 2 GiB or more. The size must
            // fit an Integer because MultipartEncoder casts Content-Length to Integer.
            Integer size = Math.toIntExact(Files.size(path));
            // probeContentType returns null when the type cannot be determined.
            // application/octet-stream is used then.
            String mimeTypeTmp = Files.probeContentType(path);
            if (mimeTypeTmp == null) {
                mimeTypeTmp = "application/octet-stream";
            }
            // Copied into an effectively final local so the anonymous class can capture it.
            String mimeType = mimeTypeTmp;
            // Size and type are read at subscription, but the file itself is read only when
            // content() is subscribed, and again on each such subscription.
            subscriber.onNext(new EncodeResult() {
                @Override
                public Multimap<String, Object> headers() {
                    return ImmutableMultimap.of("Content-Length", size,
                            "Content-Type", mimeType);
                }

                @Override
                public Observable<byte[]> content() {
                    return Observable.create(new OnPathByte(path, buffSize));
                }
            });
            subscriber.onCompleted();
        } catch (IOException e) {
            subscriber.onError(e);
        }
    }
}

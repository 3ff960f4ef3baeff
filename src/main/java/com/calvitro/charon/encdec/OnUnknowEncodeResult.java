package com.calvitro.charon.encdec;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import javax.validation.constraints.NotNull;

import rx.Observable;
import rx.Subscriber;

/**
 * A OnSubscribe used to wrap a byte stream in an {@link com.calvitro.charon.encdec.EncodeResult}
 * setting the media type to application/octet-stream
 */
class OnUnknowEncodeResult implements Observable.OnSubscribe<EncodeResult> {

    private final Observable.OnSubscribe<byte[]> onSubscribe;

    /**
     * Instantiate from a non-null OnSubscribe
     *
     * @param onSubscribe incoming non-null OnSubscribe
     */
    OnUnknowEncodeResult(@NotNull Observable.OnSubscribe<byte[]> onSubscribe) {
        Preconditions.checkNotNull(onSubscribe, "onSubscribe must not be null");
        this.onSubscribe = onSubscribe;
    }

    /**
     * {@inheritDoc}
     *
     * @param subscriber the receiving subscriber
     */
    @Override
    public void call(Subscriber<? super EncodeResult> subscriber) {
        // Emits a single result. Each subscription to content() runs the same OnSubscribe again,
        // which for a wrapped InputStream means the same stream.
        subscriber.onNext(new EncodeResult() {

            @Override
            public Multimap<String, Object> headers() {
                // Only Content-Type is set, because the length of the wrapped byte source is not
                // known in advance.
                return ImmutableMultimap.of("Content-Type", "application/octet-stream");
            }

            @Override
            public Observable<byte[]> content() {
                return Observable.create(onSubscribe);
            }
        });
        subscriber.onCompleted();
    }
}

package com.calvitro.charon.encdec;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.Subscriber;

/**
 * A OnSubscribe used to convert a stream to bytes arrays
 * <p/>
 * Buffer of 64Kb
 */
class OnStreamByte implements Observable.OnSubscribe<byte[]> {

    private static final Logger log = LoggerFactory.getLogger(OnStreamByte.class);

    private final InputStream stream;

    private final int buffSize;

    /**
     * Instantiate on a non-null stream
     * <p/>
     * 64Kb buffer will be used
     *
     * @param stream incoming stream
     */
    OnStreamByte(@NotNull InputStream stream) {
        Preconditions.checkNotNull(stream, "stream must not be null");
        this.stream = stream;
        this.buffSize = 65536;
    }

    /**
     * Instantiate on a non-null stream with defined buffer size
     *
     * @param stream   incoming stream
     * @param buffSize buffer size to use
     */
    OnStreamByte(@NotNull InputStream stream, int buffSize) {
        Preconditions.checkNotNull(stream, "stream must not be null");
        this.buffSize = buffSize;
        this.stream = stream;
    }


    /**
     * {@inheritDoc}
     *
     * @param subscriber the receiving subscriber
     */
    @Override
    public void call(Subscriber<? super byte[]> subscriber) {
        // One buffer is reused for every read. Each chunk is copied out so emitted arrays are not
        // overwritten by the next read.
        byte[] buf = new byte[buffSize];
        try {
            // Reading blocks the subscribing thread. It stops early once the subscriber
            // unsubscribes.
            for (int len = stream.read(buf); len != -1 && !subscriber.isUnsubscribed(); len = stream.read(buf)) {
                subscriber.onNext(Arrays.copyOfRange(buf, 0, len));
            }
            // No completion is signalled after unsubscription.
            if (!subscriber.isUnsubscribed())
                subscriber.onCompleted();
        } catch (Exception e) {
            subscriber.onError(e);
        } finally {
            // The stream is closed on every path, so it can be consumed only once. A second
            // subscription gets a closed stream.
            try {
                stream.close();
            } catch (IOException e) {
                log.warn("error on closing stream", e);
            }
        }

    }

}

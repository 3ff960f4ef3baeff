package com.calvitro.charon.encdec;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousFileChannel;
import java.nio.channels.CompletionHandler;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

import javax.validation.constraints.NotNull;

import rx.Observable;
import rx.Subscriber;

/**
 * A OnSubscribe used to convert a {@link java.nio.file.Path} to bytes arrays using {@link java.nio.channels.AsynchronousFileChannel}
 * <p>
 * Buffer of 64Kb
 */
class OnPathByte implements Observable.OnSubscribe<byte[]> {

    private final int buffSize;

    private final Path path;

    /**
     * Instantiate from a Path
     *
     * @param path incoming non-null path
     */
    OnPathByte(@NotNull Path path) {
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
    OnPathByte(@NotNull Path path, int buffSize) {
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
    public void call(Subscriber<? super byte[]> subscriber) {
        // Read offset shared by the chained callbacks. It advances only after a full buffer has
        // been read.
        final AtomicLong pos = new AtomicLong(0);
        try {
            // The completion handler closes the channel at end of data, on a short read, or on
            // failure.
            AsynchronousFileChannel channel = AsynchronousFileChannel.open(path, StandardOpenOption.READ);
            read(pos, ByteBuffer.allocate(buffSize), channel, subscriber);
        } catch (Exception e) {
            subscriber.onError(e);
        }
    }


    /**
     * Reading from channel through {@link java.nio.channels.CompletionHandler}
     * <p>
     * Will continue to call read as long as block size is the same as the buffer size,
     * otherwise the channel is depleted
     *
     * @param pos        current position of read bytes
     * @param buffer     buffer for storing read bytes
     * @param channel    channel from where to read
     * @param subscriber direct reference to the subscriber
     */
    protected void read(final AtomicLong pos,
                        final ByteBuffer buffer,
                        final AsynchronousFileChannel channel,
                        final Subscriber<? super byte[]> subscriber) {
        // Each read starts the next one from its completion callback. Reads therefore run one at a
        // time, on the channel's thread pool rather than the subscriber's thread.
        channel.read(buffer, pos.get(), pos,
                new CompletionHandler<Integer, AtomicLong>() {
                    @Override
                    public void completed(Integer result, AtomicLong attachment) {
                        if (result == -1) {//file has no more bytes
                            closeChannel();
                            subscriber.onCompleted();
                            return;
                        }
                        // Copies only the bytes actually read. The rest of the buffer is unused.
                        subscriber.onNext(Arrays.copyOfRange(buffer.array(), 0, result));
                        // A read shorter than buffSize ends the stream. With a 65536-byte buffer,
                        // a 70000-byte file gives a 65536-byte chunk, then a 4464-byte chunk, then
                        // completes. A file of exactly 65536 bytes ends on a second read returning
                        // -1.
                        if (result < buffSize) {// file might have no more bytes
                            closeChannel();
                            subscriber.onCompleted();
                            return;
                        }
                        pos.addAndGet(result);
                        read(pos, ByteBuffer.allocate(buffSize), channel, subscriber);
                    }

                    private void closeChannel() {
                        try {
                            channel.close();
                        } catch (IOException e) {
                            throw new UncheckedIOException(e);
                        }
                    }

                    @Override
                    public void failed(Throwable exc, AtomicLong attachment) {
                        closeChannel();
                        subscriber.onError(exc);
                    }
                });
    }

}

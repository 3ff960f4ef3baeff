package com.calvitro.charon.encdec;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import com.calvitro.charon.CharonHandler;
import com.calvitro.charon.netty.NettyClient;

import java.net.URL;

import javax.validation.constraints.NotNull;
import javax.ws.rs.core.HttpHeaders;

import rx.Observable;
import rx.Subscriber;

/**
 * A OnSubscribe used to convert a URL to an {@link com.calvitro.charon.encdec.EncodeResult}
 * <p>
 * The URL is fetched with a GET on subscription, and an error status fails it as in the client
 * itself. The result carries the response's Content-Length and Content-Type, where the response
 * has them, and streams its body.
 */
class OnURLEncodeResult implements Observable.OnSubscribe<EncodeResult> {

    private final URL url;

    /**
     * Instantiate from a URL
     *
     * @param url incoming non-null url
     */
    OnURLEncodeResult(@NotNull URL url) {
        Preconditions.checkNotNull(url, "url must not be null");
        this.url = url;
    }

    /**
     * {@inheritDoc}
     *
     * @param subscriber the receiving subscriber
     */
    @Override
    public void call(Subscriber<? super EncodeResult> subscriber) {
        NettyClient.get(url).submit()
                .map(CharonHandler.checkErrors)
                .map(response -> new EncodeResult() {
                    @Override
                    public Multimap<String, Object> headers() {
                        ImmutableMultimap.Builder<String, Object> headers = ImmutableMultimap.builder();
                        response.contentLength().ifPresent(length -> headers.put(HttpHeaders.CONTENT_LENGTH, length));
                        response.contentType().ifPresent(type -> headers.put(HttpHeaders.CONTENT_TYPE, type));
                        return headers.build();
                    }

                    @Override
                    public Observable<byte[]> content() {
                        return response.content();
                    }
                })
                .subscribe(subscriber);
    }
}

/*
 * Turns the HTTP objects that Netty decodes on a client channel into reactive events for the
 * subscriber stored on that channel. The response head must arrive first: it creates a buffering
 * body stream, stores it and the keep-alive flag on the channel, and emits a raw response that
 * wraps the stream. Each later chunk is pushed into that stream. The last chunk completes the
 * stream and the subscriber, detaches them, and either closes the channel or gives it back to its
 * pool. Failures go to whichever streams are still attached, and the channel is then closed.
 */
package com.calvitro.charon.netty;

import com.calvitro.charon.RawResponse;
import com.calvitro.charon.utils.CharonUtils;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.pool.SimpleChannelPool;
import io.netty.handler.codec.http.HttpContent;
import io.netty.handler.codec.http.HttpObject;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.LastHttpContent;
import io.netty.util.AttributeKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Subscriber;
import rx.internal.operators.BufferUntilSubscriber;

public class ResponseHandler extends SimpleChannelInboundHandler<HttpObject> {
    /**
     * AttributeKey.valueOf returns the one shared key for a name, so any code that uses the same
     * name reads this same attribute.
     */
    static final AttributeKey<SimpleChannelPool> POOL_KEY = AttributeKey.valueOf("io.netty.channel.pool.SimpleChannelPool");
    private final static Logger log = LoggerFactory.getLogger(ResponseHandler.class);
    /**
     * Holds the keep-alive flag from the response head until the last chunk, where it decides
     * between closing and releasing; newInstance throws if the name is already taken.
     */
    private final static AttributeKey<Boolean> KEEPALIVE_KEY = AttributeKey.newInstance("charon-keepalive");


    /**
     * SimpleChannelInboundHandler releases the message after this method returns, so its content
     * buffer must be read here and not later.
     */
    @Override
    protected void channelRead0(ChannelHandlerContext ctx, HttpObject msg) throws Exception {
        log.debug("incoming msg:{}", msg);
        Subscriber<? super RawResponse<byte[]>> subscriber = ctx.channel().attr(NettyClient.SUBSCRIBER_KEY).get();

        // Without a subscriber no exchange is waiting on this channel, so the message is dropped.
        if (subscriber == null) {
            log.debug("subscriber null");
            return;
        }



        if (msg instanceof HttpResponse) {
            HttpResponse response = (HttpResponse) msg;
            // BufferUntilSubscriber holds body chunks until someone subscribes to the response's
            // content, so chunks that arrive early are not lost.
            BufferUntilSubscriber<byte[]> content = BufferUntilSubscriber.create();

            ctx.channel().attr(NettyClient.CONTENT_KEY).set(content);
            ctx.channel().attr(KEEPALIVE_KEY).set(HttpUtil.isKeepAlive(response));
            subscriber.onNext(new NettyRawResponse<>(response, content));
            return;
        }

        if (msg instanceof HttpContent) {
            HttpContent content = (HttpContent) msg;

            byte[] bytes = CharonUtils.bytes(content.content());

            // Empty chunks are skipped; an empty last chunk still completes the exchange below.
            if (bytes.length > 0)
                ctx.channel().attr(NettyClient.CONTENT_KEY).get().onNext(bytes);


            // The body stream is completed before the outer subscriber, and both attributes are
            // cleared, so any message that arrives later finds no subscriber and is dropped.
            if (content instanceof LastHttpContent) {
                ctx.channel().attr(NettyClient.CONTENT_KEY).getAndSet(null).onCompleted();

                subscriber.onCompleted();
                ctx.channel().attr(NettyClient.SUBSCRIBER_KEY).set(null);

                // getAndSet(null) also clears the flag so a reused channel starts its next
                // exchange without it.
                if(!ctx.channel().attr(KEEPALIVE_KEY).getAndSet(null)) {
                    log.debug("keep alive false, closing connection");
                    ctx.close();
                    ctx.channel().closeFuture().addListener(NettyClient.poolReleaseListener);
                } else {
                    //return connection back to the pool
                    ctx.channel().attr(POOL_KEY).get().release(ctx.channel()).addListener(NettyClient.poolReleaseListener);
                }
            }
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // getAndRemove detaches both streams first, so a read that comes in after the error finds
        // no subscriber; if neither stream is attached, the error is only logged.
        BufferUntilSubscriber<byte[]> content = ctx.channel().attr(NettyClient.CONTENT_KEY).getAndRemove();

        if (content != null)
            content.onError(cause);

        Subscriber<? super RawResponse<byte[]>> subscriber = ctx.channel().attr(NettyClient.SUBSCRIBER_KEY).getAndRemove();

        if (subscriber != null)
            subscriber.onError(cause);
        else
            log.error(cause.getMessage(), cause);


        // The channel is closed and, while an exchange holds it, handed back to its pool. An idle
        // channel carries no pool.
        SimpleChannelPool pool = ctx.channel().attr(POOL_KEY).get();
        ctx.close();
        if (pool != null)
            pool.release(ctx.channel()).addListener(NettyClient.poolReleaseListener);
        ctx.channel().closeFuture().addListener(NettyClient.poolReleaseListener);


    }
}

/*
 * Builds and sends HTTP/1.1 requests over Netty, returning each response as an Observable of
 * RawResponse. Static factories set the URL and HTTP method, fluent setters add headers and a
 * body, and submit() returns a cold Observable. On each subscription it acquires a pooled channel
 * keyed by protocol|host|port, stores the subscriber in a channel attribute, writes the request
 * head and then streams the body. All instances share one static event loop group, one pool map
 * and one listener set, and shutdown() stops that group for every client. A failure while writing
 * goes through release, which clears the subscriber attribute, reports the error and returns the
 * channel to its pool.
 */
package com.calvitro.charon.netty;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.calvitro.charon.Charon;
import com.calvitro.charon.HttpMethod;
import com.calvitro.charon.ProxyOptions;
import com.calvitro.charon.RawResponse;
import com.calvitro.charon.utils.CharonUtils;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.pool.AbstractChannelPoolHandler;
import io.netty.channel.pool.AbstractChannelPoolMap;
import io.netty.channel.pool.ChannelPoolMap;
import io.netty.channel.pool.SimpleChannelPool;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.http.DefaultHttpContent;
import io.netty.handler.codec.http.DefaultHttpRequest;
import io.netty.handler.codec.http.DefaultLastHttpContent;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpContentDecompressor;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;
import io.netty.handler.proxy.HttpProxyHandler;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.resolver.NoopAddressResolverGroup;
import io.netty.util.AttributeKey;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.GenericFutureListener;

import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action0;
import rx.functions.Actions;
import rx.internal.operators.BufferUntilSubscriber;

public class NettyClient implements AutoCloseable {

    /**
     * Sent as the User-Agent header on every request, unless the caller's headers replace it.
     */
    public static final String userAgent = "charon/" + Charon.version;
    /**
     * Holds the subscriber of the request that currently owns the channel; submit sets it and
     * release clears it, and submit refuses a channel on which it is still set.
     */
    static final AttributeKey<Subscriber<? super RawResponse<byte[]>>> SUBSCRIBER_KEY = AttributeKey.valueOf("charon-raw");
    static final AttributeKey<BufferUntilSubscriber<byte[]>> CONTENT_KEY = AttributeKey.valueOf("charon-content");
    private static final Logger log = LoggerFactory.getLogger(NettyClient.class);
    /**
     * Only logs a failed release; the error is not passed on to any subscriber.
     */
    public static final GenericFutureListener<Future<? super Void>> poolReleaseListener = future -> {
        if (!future.isSuccess()) {
            log.warn("error on releasing channel", future.cause());
        }
    };
    /**
     * Created when the class loads and shared by every pool and every client instance.
     */
    private static final EventLoopGroup group = new NioEventLoopGroup();
    /**
     * A concurrent set, so listeners can be added or removed while pool callbacks are iterating
     * over it on event loop threads.
     */
    private static final Set<ChannelPoolListener> channelPoolListeners = Sets.newConcurrentHashSet();
    /**
     * Creates a pool the first time a key is requested and returns the same pool for later
     * requests; nothing in this class removes a pool.
     */
    private static final ChannelPoolMap<String, SimpleChannelPool> poolMap = new AbstractChannelPoolMap<String, SimpleChannelPool>() {
        @Override
        protected SimpleChannelPool newPool(String key) {
            // Example: "https|example.com|443" gives keyParts[0]="https", keyParts[1]="example.com"
            // and keyParts[2]="443".
            String[] keyParts = StringUtils.split(key, '|');
            Bootstrap b = new Bootstrap();
            // TCP_NODELAY sends small body chunks at once instead of holding them back;
            // SO_KEEPALIVE probes connections that sit idle in the pool.
            b.option(ChannelOption.TCP_NODELAY, true);
            b.option(ChannelOption.SO_KEEPALIVE, true);
            b.group(group)
                    .channel(NioSocketChannel.class);

            // An unresolved address defers the DNS lookup. A port part that is not numeric makes
            // Integer.parseInt throw NumberFormatException.
            InetSocketAddress address = InetSocketAddress.createUnresolved(keyParts[1], Integer.parseInt(keyParts[2]));
            b.remoteAddress(address);
            // The pool clones the bootstrap, so a proxied pool gets its no-op resolver here.
            if (CharonUtils.proxy(address).getProxyType() != ProxyOptions.ProxyType.none) {
                b.resolver(NoopAddressResolverGroup.INSTANCE);
            }
            // channelCreated runs once for each new connection, while channelAcquired and
            // channelReleased run on every borrow and return.
            return new SimpleChannelPool(b, new AbstractChannelPoolHandler() {

                @Override
                public void channelCreated(final Channel ch)
                        throws Exception {
                    log.debug("channel created to:{}", address);
                    ChannelPipeline p = ch.pipeline();

                    ProxyOptions proxy = CharonUtils.proxy(address);
                    switch (proxy.getProxyType()) {
                        case http:
                        case https:
                            // addFirst puts the proxy handler nearest the socket, so the TLS
                            // handler added below sits behind it and TLS runs inside the proxy
                            // tunnel.
                            p.addFirst(new HttpProxyHandler(proxy.getHost()));
                            break;
                        default:
                            break;
                    }

                    // The scheme alone decides whether TLS is added; the comparison ignores case.
                    if (keyParts[0].equalsIgnoreCase("https")) {
                        final SslContext sslctx = SslContextBuilder.forClient().build();
                        // Giving the host name and port tells the TLS engine which peer it is
                        // talking to, for example for SNI.
                        p.addLast(sslctx.newHandler(ch.alloc(), address.getHostName(), address.getPort()));
                    }

                    // Inbound data passes these handlers in the order they are added: logging sees
                    // the decrypted bytes, the codec parses the response, the decompressor
                    // inflates compressed bodies, and ResponseHandler receives the result.
                    p.addLast(new LoggingHandler(LogLevel.DEBUG));
                    p.addLast(new HttpClientCodec());
                    p.addLast(new HttpContentDecompressor());
                    p.addLast(new ResponseHandler());
                    channelPoolListeners.forEach(channelPoolListener -> channelPoolListener.onChannelCreated(key));

                }

                @Override
                public void channelAcquired(Channel ch) {
                    channelPoolListeners.forEach(channelPoolListener -> channelPoolListener.onChannelAcquired(key));
                }

                @Override
                public void channelReleased(Channel ch) {
                    channelPoolListeners.forEach(channelPoolListener -> channelPoolListener.onChannelReleased(key));
                }
            });
        }
    };
    /**
     * Stays null after the url(...) factories, so method() must be called before submit(), which
     * calls method.name().
     */
    private HttpMethod method;
    private URL url;
    /**
     * Defaults to an empty immutable multimap, so a request without headers() still iterates over
     * something.
     */
    private Multimap<String, Object> headers = ImmutableMultimap.of();
    /**
     * With the default empty body and a method that has a body, only the closing
     * DefaultLastHttpContent is written after the head.
     */
    private Observable<byte[]> body = Observable.empty();

    public NettyClient(URL url) {
        this.url = url;
    }

    public NettyClient(URL url, HttpMethod method) {
        this.url = url;
        this.method = method;
    }

    public NettyClient(String url, HttpMethod method) {
        try {
            this.url = new URL(url);
        } catch (MalformedURLException e) {
            // Throwables.propagate wraps the checked exception in a RuntimeException and throws
            // it, so a malformed URL ends construction.
            Throwables.propagate(e);
        }
        this.method = method;
    }

    public NettyClient(String url) {
        try {
            this.url = new URL(url);
        } catch (MalformedURLException e) {
            Throwables.propagate(e);
        }
    }

    public static NettyClient url(String url) {
        return new NettyClient(url);
    }

    public static NettyClient url(URL url) {
        return new NettyClient(url);
    }

    public static NettyClient get(String url) {
        return new NettyClient(url, HttpMethod.GET);
    }

    public static NettyClient get(URL url) {
        return new NettyClient(url, HttpMethod.GET);
    }

    public static NettyClient post(String url) {
        return new NettyClient(url, HttpMethod.POST);
    }

    public static NettyClient post(URL url) {
        return new NettyClient(url, HttpMethod.POST);
    }

    public static NettyClient put(String url) {
        return new NettyClient(url, HttpMethod.PUT);
    }

    public static NettyClient put(URL url) {
        return new NettyClient(url, HttpMethod.PUT);
    }

    public static NettyClient patch(String url) {
        return new NettyClient(url, HttpMethod.PATCH);
    }

    public static NettyClient patch(URL url) {
        return new NettyClient(url, HttpMethod.PATCH);
    }

    public static NettyClient delete(String url) {
        return new NettyClient(url, HttpMethod.DELETE);
    }

    public static NettyClient delete(URL url) {
        return new NettyClient(url, HttpMethod.DELETE);
    }

    public static NettyClient head(String url) {
        return new NettyClient(url, HttpMethod.HEAD);
    }

    public static NettyClient head(URL url) {
        return new NettyClient(url, HttpMethod.HEAD);
    }

    /**
     * Stops the event loop group shared by every client and pool; if interrupted while waiting, it
     * restores the thread's interrupt flag.
     */
    public static void shutdown() {
        try {
            group.shutdownGracefully().sync();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Listeners receive pool keys in the protocol|host|port form built by getChannelPool.
     */
    static void registerChannelPoolListener(ChannelPoolListener listener) {
        channelPoolListeners.add(listener);
    }

    static void unregisterChannelPoolListener(ChannelPoolListener listener) {
        channelPoolListeners.remove(listener);
    }

    public NettyClient method(HttpMethod method) {
        this.method = method;
        return this;
    }

    /**
     * Replaces the whole header multimap; it does not merge with headers set earlier.
     */
    public NettyClient headers(Multimap<String, Object> headers) {
        this.headers = headers;
        return this;
    }

    public NettyClient body(Observable<byte[]> content) {
        this.body = content;
        return this;
    }

    /**
     * The URL check runs at once, but nothing else happens until subscription; each subscription
     * acquires its own channel and sends the request again.
     */
    public Observable<RawResponse<byte[]>> submit() {
        Preconditions.checkNotNull(url, "url can't be null");
        return Observable.<RawResponse<byte[]>>create(subscriber -> {
            SimpleChannelPool pool = getChannelPool();

            pool.acquire().addListener((GenericFutureListener<Future<Channel>>) channelFuture -> {
                // Acquiring failed, so no channel is held and the error goes straight to the
                // subscriber.
                if (!channelFuture.isSuccess()) {
                    subscriber.onError(channelFuture.cause());
                    return;
                }
                final SocketChannel channel = (SocketChannel) channelFuture.getNow();
                try {

                    // getAndSet stores this subscriber and returns the previous one; a non-null
                    // previous value means another request still owns the channel.
                    if (channel.attr(SUBSCRIBER_KEY).getAndSet(subscriber) != null) {
                        log.error("subscriber must not be channel attribute");
                        subscriber.onError(new IllegalStateException("Internal error: subscriber must not be channel attribute"));
                        return;
                    }

                    // configure pipeline
                    adjustPipeline(channel.pipeline());
                    DefaultHttpRequest request = new DefaultHttpRequest(
                            io.netty.handler.codec.http.HttpVersion.HTTP_1_1,
                            io.netty.handler.codec.http.HttpMethod.valueOf(method.name()),
                            url.getFile());

                    HttpHeaders reqHeaders = request.headers();
                    // Host and User-Agent are set before the caller's headers, and set replaces,
                    // so caller headers with the same names win; a header with several values is
                    // sent once per value.
                    reqHeaders.set("Host", url.getHost());
                    reqHeaders.set("User-Agent", userAgent);
                    headers.asMap().forEach(reqHeaders::set);
                    // Example: a POST without Content-Length is sent chunked, while a GET gets
                    // neither header.
                    if (!reqHeaders.contains("Content-Length") && method.isWithBody()) {
                        reqHeaders.set("Transfer-Encoding", RawResponse.TransferEncoding.chunked);
                    }

                    // The body is subscribed only after the request head flushed successfully.
                    // Each chunk is copied into a new buffer, and completion writes
                    // DefaultLastHttpContent to end the request. A body error or a failed write
                    // releases the channel and fails the subscriber. Writes are queued on the
                    // channel's event loop so chunks emitted on other threads keep their order.
                    channel.writeAndFlush(request).addListener(listener(channel, () ->
                            body.map(bytes -> Unpooled.copiedBuffer(bytes))
                                    .map(DefaultHttpContent::new)
                                    .subscribe(content -> channel.eventLoop().execute(() -> channel.writeAndFlush(content)
                                                    .addListener(listener(channel, Actions.empty()))),
                                            err -> release(channel, err),
                                            () -> channel.eventLoop().execute(() -> channel.writeAndFlush(new DefaultLastHttpContent())
                                                    .addListener(listener(channel, Actions.empty()))))
                    ));
                } catch (Exception e) {
                    // An exception while building or writing the request releases the channel and
                    // fails the subscriber.
                    release(channel, e);
                }
            });

        });
    }

    private SimpleChannelPool getChannelPool() {
        // The key joins protocol, host and the port from CharonUtils.urlPort with '|', the same
        // form newPool splits.
        return poolMap.get(CharonUtils.join('|', url.getProtocol(),
                url.getHost(), String.valueOf(CharonUtils.urlPort(url.getPort(), url.getProtocol()))));
    }

    /**
     * Does nothing here; a subclass in this package can change the pipeline of each acquired
     * channel before the request is written, and any handler it adds stays on the pooled channel.
     */
    void adjustPipeline(ChannelPipeline pipeline) {
    }

    /**
     * Runs the follow-up action only when the write succeeded; on failure it releases the channel
     * with the write's cause.
     */
    private GenericFutureListener<? extends Future<? super Void>> listener(Channel channel, Action0 action) {
        return result -> {
            if (!result.isSuccess()) {
                release(channel, result.cause());
                return;
            }
            action.call();
        };
    }

    private void release(Channel channel, Throwable e) {
        // The subscriber is cleared before the channel goes back to the pool, so the next submit
        // on that channel passes its ownership check.
        channel.attr(SUBSCRIBER_KEY).getAndSet(null).onError(e);
        channel.attr(ResponseHandler.POOL_KEY).get().release(channel).addListener(poolReleaseListener);
    }

    /**
     * An instance holds nothing of its own, so closing it leaves the shared event loop running for
     * every other client; shutdown() stops that loop.
     */
    @Override
    public void close() throws Exception {
    }

    /**
     * Every callback has an empty default, so an implementation overrides only the events it
     * needs; each receives the pool key.
     */
    public static interface ChannelPoolListener {
        default void onChannelCreated(String poolKey) {
        }

        default void onChannelAcquired(String poolKey) {
        }

        default void onChannelReleased(String poolKey) {
        }
    }

}

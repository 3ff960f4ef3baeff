/*
 * Runs each call on a generated client proxy as an HTTP request and adapts the response to the
 * method's declared return type. invoke first answers equals, hashCode and toString locally. It
 * then takes a permit from the method's semaphore, if one exists, and builds the request pipeline.
 * The pipeline gets an optional OAuth token, builds the URL, encodes the body and headers, and
 * submits through NettyClient. It then turns error statuses into exceptions, applies timeout and
 * retries, and decodes the body by content type. The result is returned as an Observable or waited
 * on for blocking return types. The permit is released once, on completion, error, unsubscribe or
 * a synchronous failure.
 */
package com.calvitro.charon;

import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Multimap;
import com.calvitro.charon.annotations.Confidential;
import com.calvitro.charon.annotations.ExhaustedPoolStrategy;
import com.calvitro.charon.encdec.EncodeResult;
import com.calvitro.charon.exp.ClientException;
import com.calvitro.charon.exp.ExhaustedPoolException;
import com.calvitro.charon.exp.HttpException;
import com.calvitro.charon.model.ClientMethodModel;
import com.calvitro.charon.model.ClientModel;
import com.calvitro.charon.netty.NettyClient;
import com.calvitro.charon.oauth.OnAuthToken;
import com.calvitro.charon.utils.CharonUtils;
import com.calvitro.charon.utils.FunctionExp;
import com.calvitro.charon.utils.SupplierExp;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.util.function.Tuples;

import rx.Observable;
import rx.functions.Func1;

public class CharonHandler<T> implements InvocationHandler {

    private static final Logger log = LoggerFactory.getLogger(CharonHandler.class);

    /**
     * Statuses below 300, including 1xx, pass through. Any other status is thrown from inside map,
     * so it reaches subscribers as onError. The body is put into the exception as a UTF-8 string.
     */
    public static final Func1<? super RawResponse<byte[]>, RawResponse<byte[]>> checkErrors = rawResponse -> {
        int statusCode = rawResponse.getStatusCode();
        if (statusCode < 300) {
            return rawResponse;
        }
        String phrase = rawResponse.getStatusReasonPhrase();
        log.info("error code:{}, phrase:{}", statusCode, phrase);
        throw HttpException.Custom.toException(statusCode, phrase, rawResponse.content().map(bytes -> new String(bytes, StandardCharsets.UTF_8)));
    };
    /**
     * Resolved once so invoke can compare by Method equality; Object always declares these three,
     * so the catch block is not reached in practice.
     */
    private static Method METHOD_EQUALS;
    private static Method METHOD_TOSTRING;
    private static Method METHOD_HASHCODE;

    static {
        try {
            METHOD_EQUALS = Object.class.getMethod("equals", Object.class);
            METHOD_HASHCODE = Object.class.getMethod("hashCode");
            METHOD_TOSTRING = Object.class.getMethod("toString");
        } catch (NoSuchMethodException e) {
            log.error(e.getMessage(), e);
        }
    }

    private final ClientModel serviceModel;
    /**
     * One entry per model method. An empty Optional means concurrency is not limited for that
     * method, and every proxied method must be a key here.
     */
    private final Map<Method, Optional<Semaphore>> semaphores;
    private final Map<MediaType, BiFunction<Observable<byte[]>, Type, Observable>> decoders;
    private final Function<String, Function<String, String>> configProvider;


    @Deprecated
    public CharonHandler(Map<MediaType, BiFunction<Observable<byte[]>, Type, Observable>> decoders,
                         ClientModel serviceModel,
                         Func1<Method, Observable<Multimap<String, Object>>> headersProvider) {
        this.serviceModel = serviceModel;
        this.decoders = decoders;
        this.semaphores = setupSemaphores(serviceModel);
        this.configProvider = null;
    }

    CharonHandler(Map<MediaType, BiFunction<Observable<byte[]>, Type, Observable>> decoders,
                  ClientModel serviceModel, Function<String, Function<String, String>> configProvider) {
        this.serviceModel = serviceModel;
        this.decoders = decoders;
        this.semaphores = setupSemaphores(serviceModel);
        this.configProvider = configProvider;
    }

    /**
     * A fair semaphore is created only when a max-concurrency value is set and the strategy is not
     * disabled. For example, a max of 5 with the blocking strategy gives a Semaphore(5, true),
     * granted to waiters in arrival order.
     */
    static Map<Method, Optional<Semaphore>> setupSemaphores(ClientModel serviceModel) {
        return serviceModel.getMethods().entrySet().stream()
                .map(entry -> new AbstractMap.SimpleEntry<>(entry.getKey(),
                        entry.getValue().getMaxConcurrentRequests().isPresent() &&
                                entry.getValue().getPoolExhaustedStrategy() != ExhaustedPoolStrategy.disabled ?
                                Optional.of(new Semaphore(entry.getValue().getMaxConcurrentRequests().get()
                                        .intValue(), true)) : Optional.<Semaphore>empty()))
                .collect(Collectors.toMap(AbstractMap.SimpleEntry::getKey,
                        AbstractMap.SimpleEntry::getValue));
    }

    /**
     * The timeout is applied before retryWhen, so each resubscription gets its own timeout window.
     * A TimeoutException is retried like any non-ClientException error. Errors raised by
     * checkErrors are retried too, unless they are ClientException instances.
     */
    public static <T> Observable<T> configControl(ClientMethodModel model, Observable<T> observable) {
        if (model.getTimeout().isPresent()) {
            log.debug("timeout:{}", model.getTimeout().get());
            observable = observable
                    .timeout(model.getTimeout().get(), TimeUnit.MILLISECONDS);
        }
        final int count;
        if (model.getRetries().isPresent()) {
            log.debug("retries:{}, interval:{} ms", model.getRetries().get(), model.getIntervalRetries().get());
            count = model.getRetries().get().intValue();
            // Each error is paired with an attempt number from 1 to count. With count 3, failures
            // 1 and 2 wait the retry interval and resubscribe, and failure 3 is passed on. That
            // makes count the total number of attempts, not the number of extra ones. A
            // ClientException ends the sequence at once without waiting.
            observable = observable.retryWhen(notifications ->
                    notifications.zipWith(Observable.range(1, count), (item, index) -> Tuples.of(item, index))
                            .flatMap(attempt ->
                                    ClientException.class.isAssignableFrom(attempt.getT1().getClass()) ?
                                            Observable.error(attempt.getT1()) :
                                            attempt.getT2() == count ? Observable.error(attempt.getT1()) :
                                                    Observable.timer(model.getIntervalRetries().get(),
                                                            TimeUnit.MILLISECONDS)));
        }
        return observable;
    }

    /**
     * Two proxies are equal only when they share this same handler instance, since the handler
     * does not override equals and Object.equals compares identity.
     */
    private boolean equalsInternal(Object other) {
        if (other == null) {
            return false;
        }
        if (!Proxy.isProxyClass(other.getClass())) {
            return false;
        }
        InvocationHandler handler = Proxy.getInvocationHandler(other);
        if (handler.getClass() != getClass()) {
            return false;
        }
        return handler.equals(this);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if (method.equals(METHOD_EQUALS)) {
            return equalsInternal(args[0]);
        } else if (method.equals(METHOD_HASHCODE)) {
            // Derived from the handler's identity-based toString, so it agrees with
            // equalsInternal: proxies sharing a handler hash the same.
            return toString().hashCode();
        } else if (method.equals(METHOD_TOSTRING)) {
            return toString();
        }

        // This runs outside the try block, because no permit is held yet. An exception from the
        // blocking or exceptionInline strategy leaves invoke directly, while the default
        // strategy's returned exception becomes an error Observable.
        Optional<ExhaustedPoolException> error = semaphores.get(method)
                .map(concurrentRequests(method));
        if (error.isPresent()) {
            return Observable.error(error.get());
        }
        // The permit is returned at most once, by whichever of onCompleted, onError, an
        // unsubscribe or the catch below fires first.
        AtomicBoolean released = new AtomicBoolean(false);

        try {
            Observable<RawResponse> ret = baseRequest(serviceModel.getMethods().get(method), args)
                    .doOnCompleted(() -> semaphores.get(method).ifPresent(semaphore -> {
                        if (released.compareAndSet(false, true)) {
                            semaphore.release();
                            log.debug("onCompleted release permit semaphore:{}, now available:{}"
                                    , semaphore.hashCode(), semaphore.availablePermits());
                        }
                    })).doOnError(err -> semaphores.get(method).ifPresent(semaphore -> {
                        if (released.compareAndSet(false, true)) {
                            semaphore.release();
                            log.debug("onError release permit semaphore:{}, now available:{}"
                                    , semaphore.hashCode(), semaphore.availablePermits());
                        }
                    })).doOnUnsubscribe(() -> semaphores.get(method).ifPresent(semaphore -> {
                        if (released.compareAndSet(false, true)) {
                            semaphore.release();
                            log.debug("onUnsubscribe release permit semaphore:{}, now available:{}"
                                    , semaphore.hashCode(), semaphore.availablePermits());
                        }
                    }));
            // For a Void element type, only the decoded content is exposed; with an empty body
            // that is just completion.
            if (CharonUtils.actualClazz(method).equals(Void.class)) {
                return ret.flatMap(RawResponse::content);
            }
            // Generic return types are checked first. Observable<RawResponse<...>> and
            // Observable<RawResponse> get the raw response stream, while any other Observable<X>
            // gets the decoded content. A generic RawResponse<...> return blocks for the first
            // response and throws if none arrives.
            if (method.getGenericReturnType() instanceof ParameterizedType) {
                ParameterizedType pt = (ParameterizedType) method.getGenericReturnType();
                if (pt.getRawType() == Observable.class) {
                    if (pt.getActualTypeArguments()[0] instanceof ParameterizedType &&
                            ((ParameterizedType) (pt.getActualTypeArguments()[0])).getRawType() == RawResponse.class) {
                        return ret;
                    }
                    if (pt.getActualTypeArguments()[0].equals(RawResponse.class)) {
                        return ret;
                    }
                    return ret.flatMap(RawResponse::content);
                } else {
                    log.warn("this is a blocking call, be aware of performance concerns");
                    if (pt.getRawType() == RawResponse.class) {
                        return ret.toBlocking().first();
                    }
                }
            }
            // Reached for a raw Observable and for non-generic return types. Other parameterized,
            // non-Observable types also land here and fall to the blocking content path. Blocking
            // paths return null when nothing is emitted.
            if (method.getGenericReturnType() == Observable.class) {
                return ret;
            } else {
                log.warn("this is a blocking call, be aware of performance concerns");
                if (method.getReturnType().equals(RawResponse.class)) {
                    return ret.toBlocking().firstOrDefault(null);
                }
                return ret.flatMap(RawResponse::content).toBlocking().firstOrDefault(null);
            }
        } catch (Throwable throwable) {
            // Covers failures thrown while building the pipeline or while blocking. The shared
            // flag stops a double release when one of the callbacks above already ran.
            semaphores.get(method).ifPresent(semaphore -> {
                if (released.compareAndSet(false, true)) {
                    semaphore.release();
                    log.debug("error catch, release permit semaphore:{}, now available:{}",
                            semaphore.hashCode(), semaphore.availablePermits());
                }
            });
            // Blocking calls surface errors wrapped in RuntimeException. If the root cause is
            // declared in the method's throws clause, it is unwrapped so callers can catch the
            // declared type; otherwise the wrapper is rethrown as is.
            if (throwable instanceof RuntimeException) {
                Throwable rootCause = Throwables.getRootCause(throwable);
                if (Arrays.asList(method.getExceptionTypes()).contains(rootCause.getClass())) {
                    throw rootCause;
                }
                throw throwable;
            }
            throw throwable;
        }

    }

    /**
     * The returned function gives null once a permit is taken, which Optional.map turns into empty
     * so invoke goes on. blocking waits up to blockWait milliseconds and throws if no permit
     * arrives in time, and exceptionInline throws at once. Every other strategy returns the
     * exception instead of throwing, so invoke can hand it back as an error Observable.
     */
    Function<Semaphore, ExhaustedPoolException> concurrentRequests(Method method) throws InterruptedException {
        return FunctionExp.silentFunction(semaphore -> {
            ClientMethodModel model = serviceModel.getMethods().get(method);
            switch (model.getPoolExhaustedStrategy()) {
                case blocking:
                    if (!model.getBlockWait().isPresent()) {
                        throw new IllegalArgumentException("blockWait must be present on blocking strategy");
                    }
                    if (!semaphore.tryAcquire(model.getBlockWait().get(), TimeUnit.MILLISECONDS)) {
                        throw new ExhaustedPoolException(
                                "max concurrent requests:" + model.getMaxConcurrentRequests().get() +
                                        ", blockingWait:" + model.getBlockWait().get());
                    }
                    break;
                case exceptionInline:
                    if (!semaphore.tryAcquire()) {
                        throw new ExhaustedPoolException(
                                "max concurrent requests:" + model.getMaxConcurrentRequests().get());
                    }
                    break;
                default:
                    if (!semaphore.tryAcquire()) {
                        return new ExhaustedPoolException(
                                "max concurrent requests:" + model.getMaxConcurrentRequests().get());
                    }
                    break;
            }
            log.debug("got permit semaphore:{}. still available:{}",
                    semaphore.hashCode(), semaphore.availablePermits());
            return null;
        });
    }

    private Observable<RawResponse<byte[]>> request(URL url, Multimap<String, Object> headers,
                                                    ClientMethodModel model, Object[] args) {
        NettyClient client = NettyClient.url(url)
                .method(model.getHttpMethod());
        // For methods that carry a body, the arguments are encoded first, so the headers can
        // include ones the encoder produced. Without a body, the request is sent with the prepared
        // headers alone.
        if (model.getHttpMethod().isWithBody()) {
            return model.encode(args)
                    .flatMap(encodeResult -> {
                        //message content
                        Multimap<String, Object> heads = prepareHeaders(headers, model, args);
                        heads.putAll(encodeResult.headers());
                        // A declared request media type replaces the encoder's Content-Type.
                        // Multipart form data is the exception, and there the encoder's own
                        // Content-Type header is kept.
                        model.getRequestMediaType().filter(mediaType -> !mediaType.isCompatible(
                                MediaType.MULTIPART_FORM_DATA_TYPE))
                                .ifPresent(mediaType -> {
                                    heads.removeAll(HttpHeaders.CONTENT_TYPE);
                                    heads.put(HttpHeaders.CONTENT_TYPE, mediaType.toString());
                                });

                        return client.headers(heads)
                                .body(encodeResult.content())
                                .submit();

                    });
        }
        Multimap<String, Object> heads = prepareHeaders(headers, model, args);
        return client.headers(heads)
                .submit();
    }

    /**
     * Copies into a new multimap so the immutable input, such as the Authorization header, is
     * never changed. Order is caller headers, then model headers from the arguments, then an
     * Accept header. Accept lists every decoder media type, comma-joined.
     */
    private Multimap<String, Object> prepareHeaders(Multimap<String, Object> headers,
                                                    ClientMethodModel model, Object[] args) {
        Multimap<String, Object> heads = LinkedListMultimap.create();
        heads.putAll(headers);
        heads.putAll(CharonUtils.convertHttpHeaders(model.headers(args)));
        heads.put(HttpHeaders.ACCEPT, decoders
                .keySet().stream().map(MediaType::toString).collect(Collectors.joining(",")));
        return heads;
    }

    Func1<? super RawResponse<byte[]>, RawResponse> decoder(Type clz) {
        // A missing Content-Length counts as 0, so a response that is neither chunked nor given a
        // length gets an empty body. Otherwise the decoder that matches the response Content-Type
        // is used, falling back to deductiveDecoder when none matches or no type is present.
        return response -> {
            //no content
            if ((response.transferEncoding().orElse(RawResponse.TransferEncoding.identity) !=
                    RawResponse.TransferEncoding.chunked) &&
                    response.contentLength().orElse(0) == 0) {
                return new DelegateRawResponse<>(response, Observable.empty());
            }
            return new DelegateRawResponse<>(response, CharonUtils.findCompatible(decoders,
                    response.contentType().map(MediaType::valueOf))
                    .orElse(CharonUtils.deductiveDecoder)
                    .apply(response.content(), clz));
        };
    }

    private Observable<RawResponse> baseRequest(ClientMethodModel model, Object[] args) {
        // A new OnAuthToken is built per call with configuration looked up by method name. It
        // works as the token source and as controlToken's wrapper, and each emitted token is sent
        // as a Bearer Authorization header.
        if (model.isOAuth()) {
            OnAuthToken oauth = new OnAuthToken(configProvider.apply(model.getMethod().getName()));
            return oauth.controlToken(Observable.create(oauth)
                    .flatMap(token -> baseRequest(model.getMethod(), args,
                            ImmutableMultimap.of(HttpHeaders.AUTHORIZATION, "Bearer " + token))));
        }
        return baseRequest(model.getMethod(), args, ImmutableMultimap.of());
    }

    private Observable<RawResponse> baseRequest(Method method,
                                                Object[] args, Multimap<String, Object> headers) {
        ClientMethodModel model = serviceModel.getMethods().get(method);
        String uri = model.getUri().apply(args);
        String baseUrl = model.getParent().getBaseUrl().get();
        // Methods marked @Confidential log only the HTTP method, keeping the base URL and the
        // argument-built URI out of the log.
        if (method.isAnnotationPresent(Confidential.class)) {
            log.info("method:{}", model.getHttpMethod());
        } else {
            log.info("baseUrl:{}, method:{}, consumes:{}, uri:{}",
                    baseUrl, model.getHttpMethod(), model.getRequestMediaType(), uri);
        }

        // The URL is plain concatenation of the base URL and the expanded URI, so a separating
        // slash has to come from one of them. The parent model must have a base URL, or get()
        // throws.
        URL url = SupplierExp.silent(() -> new URL(baseUrl + uri));
        // Order matters: error statuses are turned into exceptions before configControl, so they
        // drive retries. Decoding happens after, so only a successful final attempt is decoded.
        return configControl(model, request(url, headers, model, args)
                .map(checkErrors))
                .map(decoder(CharonUtils.actualClazz(method)));

    }


}

/*
 * Holds the settings of one client interface method (URI builder, HTTP method, request media type,
 * encoder, headers and control values) and resolves each control value against the owning
 * ClientModel. Each control getter goes through getControl, which uses the method's own supplier
 * when it yields a value and otherwise uses the parent's supplier. The pool strategy falls back to
 * the parent the same way, using a plain Optional. headers(args) merges the parent's service
 * headers with this method's headers, and encode(args) pairs the call arguments with the reflected
 * parameters for the configured encoder. The encoder and headers fields have no default, so
 * setEncoder and setHeaders must run before encode or headers is called.
 */
package com.calvitro.charon.model;

import com.calvitro.charon.HttpMethod;
import com.calvitro.charon.Options;
import com.calvitro.charon.annotations.ExhaustedPoolStrategy;
import com.calvitro.charon.annotations.OAuth;
import com.calvitro.charon.encdec.EncodeRequest;
import com.calvitro.charon.encdec.EncodeResult;

import io.netty.handler.codec.http.HttpHeaders;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.ws.rs.core.MediaType;

import rx.Observable;

public class ClientMethodModel implements ControlModel {

    private final ClientModel parent;
    private final Method method;

    /**
     * Maps the call arguments to the request URI; it stays null until setUri is called.
     */
    Function<Object[], String> uri;
    HttpMethod httpMethod = HttpMethod.GET;
    private Optional<MediaType> requestMediaType = Optional.empty();
    /**
     * Every control supplier defaults to Optional::empty, which getControl reads as "no value
     * here, ask the parent".
     */
    private Supplier<Optional<Long>> timeout = Optional::empty;
    private Supplier<Optional<Long>> retries = Optional::empty;
    private Supplier<Optional<Long>> intervalRetries = Optional::empty;
    private Supplier<String> uriString = () -> "";
    private Function<EncodeRequest, Observable<EncodeResult>> encoder;
    private Function<Object[], HttpHeaders> headers;
    private Supplier<Optional<Long>> maxConcurrentRequests = Optional::empty;
    /**
     * Empty means no method-level strategy, so getPoolExhaustedStrategy returns the parent's.
     */
    private Optional<ExhaustedPoolStrategy> poolExhaustedStrategy = Optional.empty();

    private Supplier<Optional<Long>> blockWait = Optional::empty;

    public ClientMethodModel(ClientModel parent, Method method, Options options) {
        this.parent = parent;
        this.method = method;
    }


    public Function<Object[], String> getUri() {
        return uri;
    }

    public void setUri(Function<Object[], String> uri) {
        this.uri = uri;
    }

    public Optional<Long> getTimeout() {
        return getControl(timeout, parent.getTimeout());
    }

    @Override
    public void setTimeout(Supplier<Optional<Long>> timeoutMethod) {
        this.timeout = timeoutMethod;
    }

    /**
     * Example: method gives Optional.of(5) and parent Optional.of(10), giving 5; method empty and
     * parent 10, giving 10; both empty, giving the method's empty Optional. The chosen supplier is
     * called a second time to produce the result, so suppliers should give the same answer on
     * repeated calls.
     */
    Optional<Long> getControl(Supplier<Optional<Long>> methodValue, Supplier<Optional<Long>> parentValue) {
        return methodValue.get().isPresent() ? methodValue.get() : parentValue.get().isPresent() ? parentValue.get() : methodValue.get();
    }

    public Optional<Long> getRetries() {
        return getControl(retries, parent.getRetries());
    }

    @Override
    public void setRetries(Supplier<Optional<Long>> retriesMethod) {
        this.retries = retriesMethod;
    }

    public Optional<Long> getIntervalRetries() {
        return getControl(intervalRetries, parent.getIntervalRetries());
    }

    @Override
    public void setIntervalRetries(Supplier<Optional<Long>> intervalRetriesMethod) {
        this.intervalRetries = intervalRetriesMethod;
    }

    public Optional<Long> getMaxConcurrentRequests() {
        return getControl(maxConcurrentRequests, parent.getMaxConcurrentRequests());
    }

    @Override
    public void setMaxConcurrentRequests(Supplier<Optional<Long>> maxConcurrentRequests) {
        this.maxConcurrentRequests = maxConcurrentRequests;
    }

    /**
     * The parent's strategy defaults to exceptionOnError, so a method without its own strategy
     * gets that one unless the parent was changed.
     */
    public ExhaustedPoolStrategy getPoolExhaustedStrategy() {
        return poolExhaustedStrategy.isPresent() ? poolExhaustedStrategy.get() : parent.getPoolExhaustedStrategy();
    }

    @Override
    public void setPoolExhaustedStrategy(ExhaustedPoolStrategy poolExhaustedStrategy) {
        // Optional.of throws NullPointerException on null, so passing null cannot clear an
        // override.
        this.poolExhaustedStrategy = Optional.of(poolExhaustedStrategy);
    }

    public Optional<Long> getBlockWait() {
        return getControl(blockWait, parent.getBlockWait());
    }

    @Override
    public void setBlockWait(Supplier<Optional<Long>> blockWait) {
        this.blockWait = blockWait;
    }


    public HttpHeaders headers(Object[] args) {
        // The parent's function builds a new DefaultHttpHeaders on each call, so adding the
        // method's headers into it changes no state shared between calls.
        return parent.getServiceHeaders().apply(args).add(headers.apply(args));
    }

    public Method getMethod() {
        return method;
    }

    public ClientModel getParent() {
        return parent;
    }

    public HttpMethod getHttpMethod() {
        return httpMethod;
    }

    public void setHttpMethod(HttpMethod httpMethod) {
        this.httpMethod = httpMethod;
    }

    /**
     * Returns null when no media type is set; setMediaType(null) clears it, and both pairs of
     * accessors share the same field.
     */
    public MediaType getMediaType() {
        return requestMediaType.orElse(null);
    }

    public void setMediaType(MediaType requestMediaType) {
        this.requestMediaType = Optional.ofNullable(requestMediaType);
    }

    public Optional<MediaType> getRequestMediaType() {
        return requestMediaType;
    }

    public void setRequestMediaType(Optional<MediaType> requestMediaType) {
        this.requestMediaType = requestMediaType;
    }

    public Supplier<String> getUriString() {
        return uriString;
    }

    public void setUriString(Supplier<String> uriString) {
        this.uriString = uriString;
    }

    public Function<EncodeRequest, Observable<EncodeResult>> getEncoder() {
        return encoder;
    }

    public void setEncoder(Function<EncodeRequest, Observable<EncodeResult>> encoder) {
        this.encoder = encoder;
    }

    public Function<Object[], HttpHeaders> getHeaders() {
        return headers;
    }

    public void setHeaders(Function<Object[], HttpHeaders> headers) {
        this.headers = headers;
    }

    /**
     * The encoder gets the call arguments alongside the method's reflected parameters, in
     * declaration order, so argument i lines up with parameter i when args are the invocation
     * arguments.
     */
    public Observable<EncodeResult> encode(Object[] args) {
        return getEncoder().apply(new EncodeRequest() {
            @Override
            public Object[] values() {
                return args;
            }

            @Override
            public Parameter[] parameters() {
                return method.getParameters();
            }
        });
    }

    /**
     * True when either this method or its interface carries the OAuth annotation.
     */
    public boolean isOAuth() {
        return method.isAnnotationPresent(OAuth.class) || parent.isOAuth();
    }
}

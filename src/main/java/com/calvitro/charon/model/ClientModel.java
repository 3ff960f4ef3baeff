/*
 * Holds the interface-wide values that each ClientMethodModel falls back to: the base URL, the map
 * of methods, the control suppliers, the pool strategy and the service headers. The control
 * suppliers default to Optional::empty, so an interface with nothing configured also yields no
 * value and the method's empty Optional wins. The pool strategy starts as exceptionOnError, and
 * its getter returns it directly.
 */
package com.calvitro.charon.model;

import com.calvitro.charon.annotations.ExhaustedPoolStrategy;
import com.calvitro.charon.annotations.OAuth;

import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.HttpHeaders;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

public class ClientModel implements ControlModel {
    private final Class interfaceType;
    /**
     * Ignores the arguments and returns a new empty header set on each call; no setter replaces
     * it, so service headers start empty for every request.
     */
    private final Function<Object[], HttpHeaders> serviceHeaders = args -> new DefaultHttpHeaders();
    /**
     * baseUrl and methods are package-visible and stay null until their setters run.
     */
    Supplier<String> baseUrl;
    Map<Method, ClientMethodModel> methods;
    private Supplier<Optional<Long>> timeout = Optional::empty;
    private Supplier<Optional<Long>> retries = Optional::empty;
    private Supplier<Optional<Long>> intervalRetries = Optional::empty;
    private Supplier<Optional<Long>> maxConcurrentRequests = Optional::empty;
    private ExhaustedPoolStrategy poolExhaustedStrategy = ExhaustedPoolStrategy.exceptionOnError;
    private Supplier<Optional<Long>> blockWait = Optional::empty;

    public ClientModel(Class interfaceType) {
        this.interfaceType = interfaceType;
    }

    public Supplier<String> getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(Supplier<String> baseUrl) {
        this.baseUrl = baseUrl;
    }

    public Map<Method, ClientMethodModel> getMethods() {
        return methods;
    }

    public void setMethods(Map<Method, ClientMethodModel> methods) {
        this.methods = methods;
    }

    /**
     * The control getters return suppliers rather than values so that ClientMethodModel.getControl
     * evaluates them at lookup time together with its own.
     */
    public Supplier<Optional<Long>> getTimeout() {
        return timeout;
    }

    @Override
    public void setTimeout(Supplier<Optional<Long>> timeout) {
        this.timeout = timeout;
    }

    public Supplier<Optional<Long>> getRetries() {
        return retries;
    }

    @Override
    public void setRetries(Supplier<Optional<Long>> retries) {
        this.retries = retries;
    }

    public Supplier<Optional<Long>> getIntervalRetries() {
        return intervalRetries;
    }

    @Override
    public void setIntervalRetries(Supplier<Optional<Long>> intervalRetries) {
        this.intervalRetries = intervalRetries;
    }

    public Function<Object[], HttpHeaders> getServiceHeaders() {
        return serviceHeaders;
    }

    public Class getInterfaceType() {
        return interfaceType;
    }

    public Supplier<Optional<Long>> getMaxConcurrentRequests() {
        return maxConcurrentRequests;
    }

    @Override
    public void setMaxConcurrentRequests(Supplier<Optional<Long>> maxConcurrentRequests) {
        this.maxConcurrentRequests = maxConcurrentRequests;
    }

    public ExhaustedPoolStrategy getPoolExhaustedStrategy() {
        return poolExhaustedStrategy;
    }

    @Override
    public void setPoolExhaustedStrategy(ExhaustedPoolStrategy poolExhaustedStrategy) {
        this.poolExhaustedStrategy = poolExhaustedStrategy;
    }

    public Supplier<Optional<Long>> getBlockWait() {
        return blockWait;
    }

    @Override
    public void setBlockWait(Supplier<Optional<Long>> blockWait) {
        this.blockWait = blockWait;
    }

    /**
     * Checks only the interface; a method-level annotation is checked in
     * ClientMethodModel.isOAuth.
     */
    public boolean isOAuth() {
        return interfaceType.isAnnotationPresent(OAuth.class);
    }

}

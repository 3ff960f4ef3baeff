package com.calvitro.charon;

import com.calvitro.charon.netty.NettyClient;

/**
 * Entry point of the library: {@code Charon.from(Api.class).url("http://...").build()} makes a
 * client for a JAX-RS annotated interface.
 */
public class Charon {

    /**
     * The library's version, the same as the pom's. It is sent in the User-Agent header.
     */
    public static final String version = "1.0.0";

    private Charon() {
    }

    /**
     * Starts a builder for the given interface. A class fails with IllegalArgumentException.
     */
    public static <T> CharonBuilder<T> from(Class<T> type) {
        return new CharonBuilder<>(type);
    }

    /**
     * Shuts the event loop shared by every client down.
     */
    public static void shutdown() {
        NettyClient.shutdown();
    }
}

package com.calvitro.charon.netty;

import static org.junit.Assert.assertEquals;

import com.google.common.collect.ImmutableMultimap;
import com.calvitro.charon.RawResponse;
import com.calvitro.charon.TestServer;

import org.junit.After;
import org.junit.Test;

import rx.Observable;

public class NettyClientTest {

    private final TestServer server = new TestServer();

    public NettyClientTest() throws Exception {
    }

    @After
    public void stop() {
        server.close();
    }

    @Test
    public void sendsRequestsAndReadsRawResponses() {
        RawResponse<byte[]> posted = NettyClient.post(server.url() + "/echo")
                .headers(ImmutableMultimap.of("Content-Type", "text/plain", "X-Trace", "7"))
                .body(Observable.just("hel".getBytes(), "lo".getBytes()))
                .submit().toBlocking().single();
        assertEquals(200, posted.getStatusCode());
        assertEquals("text/plain", posted.contentType().get());
        assertEquals("hello", posted.content().map(String::new).reduce(String::concat).toBlocking().single());
        assertEquals("POST", server.method);
        assertEquals("7", server.headers.getFirst("X-Trace"));

        server.answer("/missing", 404, "text/plain", "gone");
        RawResponse<byte[]> got = NettyClient.get(server.url() + "/missing?x=1").submit().toBlocking().single();
        assertEquals(404, got.getStatusCode());
        assertEquals("4", got.header("Content-Length").get());
        assertEquals("gone", got.content().map(String::new).reduce(String::concat).toBlocking().single());
        assertEquals("/missing?x=1", server.uri.toString());
    }
}

/*
 * Tests how clients declared with @OAuth get, cache, send and renew bearer tokens. The constructor
 * adds two handlers to the test server: /token hands out numbered tokens and records the form it
 * received, and /api records each Authorization header. Flags and the expires_in value steer these
 * handlers from the tests. The shared client takes its token endpoint from the oauth.url config
 * key. A last test drives the deprecated OnSubscribeOAuth directly from property keys, and the
 * After hook clears the token cache before stopping the server.
 */
package com.calvitro.charon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.io.ByteStreams;
import com.calvitro.charon.annotations.Http;
import com.calvitro.charon.annotations.OAuth;
import com.calvitro.charon.conf.MapPropertyResolver;
import com.calvitro.charon.conf.PlaceholderLookup;
import com.calvitro.charon.exp.InternalServerException;
import com.calvitro.charon.oauth.OAuthResponse;
import com.calvitro.charon.oauth.OnAuthToken;
import com.calvitro.charon.oauth.OnSubscribeOAuth;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.ws.rs.GET;
import javax.ws.rs.Path;

import org.junit.After;
import org.junit.Test;

import rx.Observable;

public class OAuthTest {

    /**
     * These keys apply to every method unless a method declares its own; the form checked for
     * own() shows it overrides clientId and scope but still inherits clientSecret.
     */
    @Http("secured")
    @OAuth(clientId = "client", clientSecret = "secret", scope = "read")
    public interface Api {
        @GET
        @Path("/api")
        String call();

        @GET
        @Path("/api")
        @OAuth(clientId = "own", scope = "write")
        String own();
    }

    private final TestServer server = new TestServer();
    /**
     * Incremented for every token handed out, so tokN shows how many times the endpoint has issued
     * a token.
     */
    private final AtomicInteger tokens = new AtomicInteger();
    /**
     * Lifetime in seconds written into each token response; a test sets it to 0 to make tokens
     * expire at once.
     */
    private volatile long expiresIn = 3600;
    private volatile String form;
    /**
     * Each flag makes only the next request fail: getAndSet(false) reads and clears it in one
     * atomic step, so a retry succeeds.
     */
    private final AtomicBoolean unauthorizedOnce = new AtomicBoolean();
    private final AtomicBoolean tokenFailsOnce = new AtomicBoolean();
    /**
     * Copy-on-write because server handler threads add while the test thread reads.
     */
    private final List<String> authorizations = new CopyOnWriteArrayList<>();
    private final Api api;

    /**
     * The token endpoint stand-in hands out tok1, tok2, ... and notes the form it was sent.
     */
    public OAuthTest() throws Exception {
        server.server.createContext("/token", exchange -> {
            form = new String(ByteStreams.toByteArray(exchange.getRequestBody()));
            if (tokenFailsOnce.getAndSet(false)) {
                server.respond(exchange, 500, "text/plain", "down".getBytes());
                return;
            }
            server.respond(exchange, 200, "application/json", String.format(
                    "{\"access_token\":\"tok%d\",\"expires_in\":%d,\"token_type\":\"bearer\"}",
                    tokens.incrementAndGet(), expiresIn).getBytes());
        });
        server.server.createContext("/api", exchange -> {
            authorizations.add(exchange.getRequestHeaders().getFirst("Authorization"));
            server.respond(exchange, unauthorizedOnce.getAndSet(false) ? 401 : 200, "text/plain", "data".getBytes());
        });
        // The token endpoint comes from the oauth.url config key rather than from the API URL,
        // although both point at the same server here.
        api = Charon.from(Api.class).url(server.url()).config(ImmutableMap.of("oauth.url", server.url())).build();
    }

    @After
    public void stop() {
        // The token cache is reached through a static call and outlives this test's client, so it
        // is cleared or the next test would start with a token from a stopped server.
        OnAuthToken.clearTokens();
        server.close();
    }

    @Test
    public void tokenIsCachedSentAndRenewedOnUnauthorized() {
        assertEquals("data", api.call());
        assertEquals("data", api.call());
        assertEquals(1, tokens.get());
        assertEquals("client_id=client&client_secret=secret&scope=read&grant_type=client_credentials", form);
        assertEquals(Lists.newArrayList("Bearer tok1", "Bearer tok1"), authorizations);

        // A 401 makes the client fetch a new token and repeat the call: the log gains tok1 for the
        // rejected try and tok2 for the retry, and tokens reaches 2.
        unauthorizedOnce.set(true);
        assertEquals("data", api.call());
        assertEquals(2, tokens.get());
        assertEquals(Lists.newArrayList("Bearer tok1", "Bearer tok1", "Bearer tok1", "Bearer tok2"), authorizations);

        // The method's own @OAuth keys are more specific than the interface's.
        assertEquals("data", api.own());
        assertEquals("client_id=own&client_secret=secret&scope=write&grant_type=client_credentials", form);
        // A different clientId and scope get their own token instead of reusing tok2, so the fifth
        // request carries tok3.
        assertEquals("Bearer tok3", authorizations.get(4));
    }

    @Test
    public void expiredTokenIsFetchedAgain() throws Exception {
        // With expires_in 0 the cached token counts as stale right away; the short sleep lets the
        // clock move before the second call.
        expiresIn = 0;
        assertEquals("data", api.call());
        Thread.sleep(20);
        assertEquals("data", api.call());
        assertNotEquals(authorizations.get(0), authorizations.get(1));
    }

    @Test
    public void deprecatedOnSubscribeOAuthYieldsTheTokenResponseAndAsksAgainAfterAFailure() {
        // The deprecated path reads every OAuth setting from oauth.* properties instead of from
        // annotations.
        PlaceholderLookup config = new PlaceholderLookup(new MapPropertyResolver(new ImmutableMap.Builder<String, String>()
                .put("oauth.url", server.url()).put("oauth.clientId", "client").put("oauth.clientSecret", "secret")
                .put("oauth.scope", "read").put("oauth.timeout", "10000").put("oauth.retries", "-1")
                .put("oauth.retriesInterval", "200").build()), false);
        assertEquals("tok1", Observable.create(new OnSubscribeOAuth(config)).toBlocking().single().getAccess_token());
        assertEquals("client_id=client&client_secret=secret&scope=read&grant_type=client_credentials", form);

        tokenFailsOnce.set(true);
        // The same Observable is subscribed twice: the first subscription gets the 500 as an
        // InternalServerException, and the second posts a fresh token request, which now returns
        // tok2.
        Observable<OAuthResponse> failing = Observable.create(new OnSubscribeOAuth(config));
        try {
            failing.toBlocking().single();
            fail();
        } catch (InternalServerException e) {
            assertEquals("tok2", failing.toBlocking().single().getAccess_token());
        }
    }
}

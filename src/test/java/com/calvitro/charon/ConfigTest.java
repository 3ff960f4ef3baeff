/*
 * Checks that ${...} placeholders in @Path, @Consumes, @Header and @Control resolve from each kind
 * of property source. The sources are a plain map, Properties, an application-properties resolver,
 * a Spring Environment, two combined resolvers, and JVM system properties when no config is given.
 * Every client is built without url(), so the base URL itself comes from the "conf.url" key,
 * "conf" being the name in @Http. The second test drives PlaceholderLookup directly to pin down
 * which key wins.
 */
package com.calvitro.charon;

import static org.junit.Assert.assertEquals;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.calvitro.charon.annotations.Control;
import com.calvitro.charon.annotations.Header;
import com.calvitro.charon.annotations.Http;
import com.calvitro.charon.conf.CombinePropertyResolver;
import com.calvitro.charon.conf.HybrisCommonsResolver;
import com.calvitro.charon.conf.MapPropertyResolver;
import com.calvitro.charon.conf.PlaceholderLookup;
import com.calvitro.charon.conf.PropertiesResolver;
import com.calvitro.charon.conf.PropertyResolver;
import com.calvitro.charon.conf.SpringEnvironmentResolver;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.function.Function;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;

import org.junit.After;
import org.junit.Test;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.StandardEnvironment;

public class ConfigTest {

    @Http("conf")
    public interface Api {
        @POST
        @Path("/echo/${seg}")
        @Consumes("${type}")
        @Header(name = "X-Env", val = "${env}")
        @Header(name = "X-Default", val = "${missing:fallback}")
        @Control(timeout = "${wait}")
        String send(String body);
    }

    private final TestServer server = new TestServer();

    public ConfigTest() throws Exception {
    }

    @After
    public void stop() {
        server.close();
    }

    /**
     * Keys starting with "conf." are client-specific. "seg" is set to "wrong", so the expected
     * path /echo/items proves that "conf.seg" beats the bare key. The prefix argument stores the
     * same set under "app." for the resolvers built with that prefix.
     */
    private Map<String, String> values(String prefix) {
        Map<String, String> values = new HashMap<>();
        values.put(prefix + "conf.url", server.url());
        values.put(prefix + "conf.seg", "items");
        values.put(prefix + "seg", "wrong");
        values.put(prefix + "type", "text/plain");
        values.put(prefix + "env", "test");
        values.put(prefix + "wait", "5000");
        return values;
    }

    @Test
    public void placeholdersResolveFromEachResolver() {
        Properties properties = new Properties();
        properties.putAll(values("app."));
        PropertiesResolver fromProperties = new PropertiesResolver("app");
        fromProperties.setProperties(properties);
        HybrisCommonsResolver fromApplication = new HybrisCommonsResolver("app");
        fromApplication.setApplicationProperties(properties);
        StandardEnvironment environment = new StandardEnvironment();
        environment.getPropertySources().addFirst(new MapPropertySource("test", new HashMap<>(values("app."))));
        SpringEnvironmentResolver fromSpring = new SpringEnvironmentResolver("app");
        fromSpring.setEnvironment(environment);
        // Both maps hold "env": the left one says "test" and the right one "other". The header is
        // expected to be "test", so the first resolver wins on a shared key, while every other key
        // comes from the right map.
        Map<String, String> right = values("");
        right.put("env", "other");
        PropertyResolver combined = new CombinePropertyResolver(new MapPropertyResolver(ImmutableMap.of("env", "test")),
                new MapPropertyResolver(right));

        Map<String, Function<CharonBuilder<Api>, CharonBuilder<Api>>> configs = ImmutableMap.of(
                "map", builder -> builder.config(values("")),
                "properties", builder -> builder.config(fromProperties),
                "application", builder -> builder.config(fromApplication),
                "spring", builder -> builder.config(fromSpring),
                "combined", builder -> builder.config(combined));
        for (Map.Entry<String, Function<CharonBuilder<Api>, CharonBuilder<Api>>> config : configs.entrySet()) {
            sendsResolvedRequest(config.getKey(), config.getValue().apply(Charon.from(Api.class)).build());
        }

        // These are set as system properties only around this call and cleared in finally, so they
        // do not leak into other tests.
        values("").forEach(System::setProperty);
        try {
            sendsResolvedRequest("system", Charon.from(Api.class).build());
        } finally {
            values("").keySet().forEach(System::clearProperty);
        }
    }

    private void sendsResolvedRequest(String resolver, Api api) {
        assertEquals(resolver, "hello", api.send("hello"));
        assertEquals(resolver, "/echo/items", server.uri.getPath());
        assertEquals(resolver, "text/plain", server.headers.getFirst("Content-Type"));
        assertEquals(resolver, "test", server.headers.getFirst("X-Env"));
        // No source has "missing", so the text after the colon is used.
        assertEquals(resolver, "fallback", server.headers.getFirst("X-Default"));
    }

    @Test
    public void placeholderLookupTriesTheMostSpecificKeyFirst() {
        PropertyResolver first = new MapPropertyResolver(ImmutableMap.of("k", "bare", "b.only", "tail"));
        PropertyResolver second = new MapPropertyResolver(ImmutableMap.of("a.m.k", "method", "a.k", "client",
                "a.b.k", "full", "m.only", "method tail"));
        // With the method flag and the parts "a" and "m", ${k} resolves to "method" from a.m.k,
        // although bare k sits in the first resolver, so the most specific key outranks resolver
        // order. "m.only" is not among the keys tried, so ${only} is left exactly as written, and
        // ${none:default} falls back to its default.
        PlaceholderLookup withMethod = new PlaceholderLookup(ImmutableList.of(first, second), true, "a", "m");
        assertEquals("method", withMethod.apply("${k}"));
        assertEquals("${only}", withMethod.apply("${only}"));
        assertEquals("default", withMethod.apply("${none:default}"));

        // For the client prefix "a.b", "a.b.k" wins for k, and ${only} finds "b.only" in the first
        // resolver, so shorter keys that drop leading segments are tried too.
        PlaceholderLookup client = new PlaceholderLookup(ImmutableList.of(first, second), false, "a.b");
        assertEquals("full", client.apply("${k}"));
        assertEquals("tail", client.apply("${only}"));
        assertEquals("bare", new PlaceholderLookup(first, false, "x").apply("${k}"));
    }
}

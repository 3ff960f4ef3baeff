/*
 * Tests that @EnableHttpClients turns @Http interfaces into Spring beans whose calls reach the
 * test server. A configuration class supplies the greeter.url property, one marker class enables
 * scanning and another lists Greeter explicitly. After the first context closes, a call on its
 * bean must fail before any request reaches the server. The server is static so the nested
 * configuration class can read its URL.
 */
package com.calvitro.charon.spring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.collect.ImmutableMap;
import com.calvitro.charon.TestServer;
import com.calvitro.charon.annotations.EnableHttpClients;
import com.calvitro.charon.annotations.Http;
import com.calvitro.charon.conf.MapPropertyResolver;
import com.calvitro.charon.conf.PropertyResolver;

import java.util.concurrent.TimeUnit;

import javax.ws.rs.GET;
import javax.ws.rs.Path;

import org.junit.After;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import rx.Observable;

public class SpringTest {

    @Http("greeter")
    public interface Greeter {
        @GET
        @Path("/hello")
        Observable<String> hello();
    }

    public interface NotAClient {
        @GET
        @Path("/hello")
        String hello();
    }

    private static final TestServer server = newServer();

    @Configuration
    public static class Resolver {
        /**
         * Supplies greeter.url, the base URL key for the client named greeter.
         */
        @Bean
        public PropertyResolver defaultCharonPropertyResolver() {
            return new MapPropertyResolver(ImmutableMap.of("greeter.url", server.url()));
        }
    }

    /**
     * Without classes, clients are found by scanning; Listed names Greeter explicitly instead.
     */
    @EnableHttpClients
    public static class Scanned {
    }

    @EnableHttpClients(classes = Greeter.class)
    public static class Listed {
    }

    /**
     * Wraps the checked exception so the static field can be initialised inline.
     */
    private static TestServer newServer() {
        try {
            return new TestServer();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @After
    public void stop() {
        server.close();
    }

    @Test
    public void httpInterfacesBecomeBeansUntilTheContextCloses() {
        server.answer("/hello", 200, "text/plain", "hi");
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(Scanned.class, Resolver.class);
        Greeter greeter = context.getBean(Greeter.class);
        assertEquals("hi", greeter.hello().toBlocking().single());
        assertTrue(context.getBeansOfType(NotAClient.class).isEmpty());
        AnnotationConfigApplicationContext listed = new AnnotationConfigApplicationContext(Listed.class, Resolver.class);
        assertEquals("hi", listed.getBean(Greeter.class).hello().toBlocking().single());

        // Closing the context shuts the shared event loop down, so no later call reaches the server.
        context.close();
        // Reset so that a non-null value afterwards would mean a request reached the server.
        server.uri = null;
        try {
            // The timeout makes the call fail even if nothing ever answers once the loop is gone.
            greeter.hello().timeout(3, TimeUnit.SECONDS).toBlocking().single();
            fail();
        } catch (RuntimeException e) {
            assertNull(server.uri);
        }
    }
}

/*
 * Checks @Control: a timeout read from a placeholder, retries with a pause between attempts, and
 * the limit on concurrent calls under each exhausted-pool strategy. A method's @Control replaces
 * the interface's, and a method without one takes the interface's two attempts. The retry count
 * includes the first attempt, and a 400 answer is not retried. When the only permit is taken, the
 * default strategy fails the Observable, exceptionInline throws from the call, blocking waits up
 * to blockWait, and disabled sets no limit.
 */
package com.calvitro.charon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.collect.ImmutableMap;
import com.calvitro.charon.annotations.Control;
import com.calvitro.charon.annotations.ExhaustedPoolStrategy;
import com.calvitro.charon.annotations.Http;
import com.calvitro.charon.exp.BadRequestException;
import com.calvitro.charon.exp.ExhaustedPoolException;
import com.calvitro.charon.exp.InternalServerException;

import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import javax.ws.rs.GET;
import javax.ws.rs.Path;

import org.junit.After;
import org.junit.Test;

import rx.Observable;
import rx.observers.TestSubscriber;

public class ControlTest {

    @Http
    @Control(retries = "2", retriesInterval = "50")
    public interface Api {
        @GET
        @Path("/slow")
        @Control(timeout = "${wait}")
        Observable<String> slow();

        @GET
        @Path("/flaky")
        @Control(retries = "3", retriesInterval = "400")
        String flaky();

        @GET
        @Path("/bad")
        @Control(retries = "3", retriesInterval = "50")
        String bad();

        @GET
        @Path("/down")
        String inherited();

        @GET
        @Path("/slow")
        @Control(maxConcurrentRequests = "1")
        Observable<String> onError();

        @GET
        @Path("/slow")
        @Control(maxConcurrentRequests = "1", exhaustedPoolStrategy = ExhaustedPoolStrategy.exceptionInline)
        Observable<String> inline();

        @GET
        @Path("/slow")
        @Control(maxConcurrentRequests = "1", exhaustedPoolStrategy = ExhaustedPoolStrategy.blocking, blockWait = "20000")
        Observable<String> blocking();

        @GET
        @Path("/slow")
        @Control(maxConcurrentRequests = "1", exhaustedPoolStrategy = ExhaustedPoolStrategy.blocking, blockWait = "100")
        Observable<String> shortWait();

        @GET
        @Path("/slow")
        @Control(maxConcurrentRequests = "1", exhaustedPoolStrategy = ExhaustedPoolStrategy.disabled)
        Observable<String> unlimited();
    }

    private final TestServer server = new TestServer();
    /**
     * One client is built per test instance; the config map gives ${wait} the value 300, so slow
     * times out long before the 3000 ms delayed answer.
     */
    private final Api api = Charon.from(Api.class).url(server.url()).config(ImmutableMap.of("wait", "300")).build();

    public ControlTest() throws Exception {
    }

    @After
    public void stop() {
        server.close();
    }

    @Test
    public void timesOutAndRetriesWithTheInterval() {
        server.answer("/slow", 3000, n -> 200, "late");
        TestSubscriber<String> slow = new TestSubscriber<>();
        api.slow().subscribe(slow);
        slow.awaitTerminalEvent();
        slow.assertError(TimeoutException.class);

        // The assertions expect the third request to succeed: requests 1 and 2 get 500 and request
        // 3 gets 200. That fits within retries 3, and the two 400 ms pauses between the attempts
        // add up to at least 800 ms.
        AtomicInteger flaky = server.answer("/flaky", 0, n -> n < 3 ? 500 : 200, "done");
        long start = System.nanoTime();
        assertEquals("done", api.flaky());
        assertEquals(3, flaky.get());
        assertTrue(System.nanoTime() - start >= 2 * 400_000_000L);
    }

    @Test
    public void retriesCountAllAttemptsAndSkipClientErrors() {
        AtomicInteger bad = server.answer("/bad", 0, n -> 400, "no");
        try {
            api.bad();
            fail();
        } catch (BadRequestException e) {
            // A 400 maps to BadRequestException after a single request, although three attempts
            // are allowed.
            assertEquals(1, bad.get());
        }
        // The method has no @Control, so the interface's two attempts apply.
        AtomicInteger down = server.answer("/down", 0, n -> 500, "down");
        try {
            api.inherited();
            fail();
        } catch (InternalServerException e) {
            assertEquals(2, down.get());
        }
    }

    @Test
    public void limitsConcurrentCallsByStrategy() throws Exception {
        server.answer("/slow", 1500, n -> 200, "ok");

        TestSubscriber<String> first = new TestSubscriber<>();
        // The first call still holds the only permit during the 1500 ms answer, so the second one
        // fails through its subscriber with ExhaustedPoolException.
        api.onError().subscribe(first);
        TestSubscriber<String> second = new TestSubscriber<>();
        api.onError().subscribe(second);
        second.assertError(ExhaustedPoolException.class);
        first.awaitTerminalEvent();
        first.assertValue("ok");
        // Once the first answer is in, the permit is free again.
        assertEquals("ok", api.onError().toBlocking().single());
        // A caller that leaves before the answer gives its permit back.
        api.onError().subscribe().unsubscribe();
        assertEquals("ok", api.onError().toBlocking().single());

        throwsWhileOneRuns(api::inline);

        TestSubscriber<String> holder = new TestSubscriber<>();
        // holder takes the permit, and the blocking call waits for holder's answer to free it.
        // That is why at least a second passes, and a blockWait of 20000 leaves room for the wait.
        api.blocking().subscribe(holder);
        long start = System.nanoTime();
        assertEquals("ok", api.blocking().toBlocking().single());
        assertTrue(System.nanoTime() - start >= 1_000_000_000L);
        holder.assertValue("ok");

        // A blocking call that waits longer than blockWait throws as well.
        throwsWhileOneRuns(api::shortWait);

        TestSubscriber<String> one = new TestSubscriber<>();
        TestSubscriber<String> two = new TestSubscriber<>();
        // disabled ignores maxConcurrentRequests of 1, so both overlapping calls answer.
        api.unlimited().subscribe(one);
        api.unlimited().subscribe(two);
        one.awaitTerminalEvent();
        two.awaitTerminalEvent();
        one.assertValue("ok");
        two.assertValue("ok");
    }

    /**
     * The first call alone, before any subscription, must hold the permit, so the second call
     * throws from the method itself. Reading the first result afterwards shows that it still
     * completes.
     */
    private static void throwsWhileOneRuns(Supplier<Observable<String>> call) {
        Observable<String> running = call.get();
        try {
            call.get();
            fail();
        } catch (ExhaustedPoolException e) {
            assertEquals("ok", running.toBlocking().single());
        }
    }
}

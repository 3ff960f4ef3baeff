/*
 * Checks that error statuses reach the caller as HttpException subclasses carrying the code, the
 * reason phrase as the message, and the server body as an Observable, for both plain and
 * Observable return types. The second test calls HttpException.Custom.toException directly. It
 * shows that a code maps to its own class first, then to the class for its hundred range, and
 * otherwise to plain HttpException.
 */
package com.calvitro.charon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.calvitro.charon.annotations.Http;
import com.calvitro.charon.exp.BadRequestException;
import com.calvitro.charon.exp.ClientException;
import com.calvitro.charon.exp.ConflictException;
import com.calvitro.charon.exp.ForbiddenException;
import com.calvitro.charon.exp.HttpException;
import com.calvitro.charon.exp.InternalServerException;
import com.calvitro.charon.exp.NotAcceptableException;
import com.calvitro.charon.exp.NotAllowedException;
import com.calvitro.charon.exp.NotAuthorizedException;
import com.calvitro.charon.exp.NotFoundException;
import com.calvitro.charon.exp.NotModifiedException;
import com.calvitro.charon.exp.NotSupportedException;
import com.calvitro.charon.exp.RedirectionException;
import com.calvitro.charon.exp.ServerException;
import com.calvitro.charon.exp.ServiceUnavailableException;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;

import org.junit.After;
import org.junit.Test;

import rx.Observable;

public class ErrorStatusTest {

    @Http
    public interface Api {
        @GET
        @Path("/status/{code}")
        String call(@PathParam("code") int code);

        @GET
        @Path("/status/{code}")
        Observable<String> later(@PathParam("code") int code);
    }

    private final TestServer server = new TestServer();

    public ErrorStatusTest() throws Exception {
    }

    @After
    public void stop() {
        server.close();
    }

    @Test
    public void errorStatusesSurfaceAsTypedExceptions() {
        // 429 has no class of its own and falls back to ClientException. 302 is no error, but it
        // still throws RedirectionException. The é in each body checks that non-ASCII text is read
        // back intact.
        Object[][] cases = {{404, NotFoundException.class, "Not Found"},
                {401, NotAuthorizedException.class, "Unauthorized"},
                {429, ClientException.class, "Too Many Requests"},
                {500, InternalServerException.class, "Internal Server Error"},
                {503, ServiceUnavailableException.class, "Service Unavailable"},
                {302, RedirectionException.class, "Found"}};
        for (Object[] c : cases) {
            // Each case gets its own path, answered with that status and a body naming the code.
            server.answer("/status/" + c[0], (int) c[0], "text/plain", "message é" + c[0]);
        }
        Api api = Charon.from(Api.class).url(server.url()).build();

        for (Object[] c : cases) {
            try {
                api.call((int) c[0]);
                fail("no exception for " + c[0]);
            } catch (HttpException e) {
                assertEquals(c[1], e.getClass());
                assertEquals(c[0], e.getCode());
                // The message is the standard reason phrase, not the body; the body comes
                // separately from getServerMessage.
                assertEquals(c[2], e.getMessage());
                assertEquals("message é" + c[0], e.getServerMessage().toBlocking().single());
            }
        }
        try {
            // With an Observable return, the exception arrives as the stream's error, and
            // toBlocking rethrows it.
            api.later(404).toBlocking().single();
            fail();
        } catch (NotFoundException e) {
            assertEquals("message é404", e.getServerMessage().toBlocking().single());
        }
    }

    @Test
    public void theMostSpecificStatusMappingWins() {
        // 499 and 502 lack classes of their own and fall back to ClientException and
        // ServerException. 599 and 399 stay within their ranges. 600 and 299 lie outside 300–599
        // and give plain HttpException.
        Object[][] cases = {{400, BadRequestException.class}, {403, ForbiddenException.class},
                {405, NotAllowedException.class}, {406, NotAcceptableException.class},
                {409, ConflictException.class}, {499, ClientException.class},
                {505, NotSupportedException.class}, {502, ServerException.class},
                {599, ServerException.class}, {304, NotModifiedException.class},
                {399, RedirectionException.class}, {600, HttpException.class}, {299, HttpException.class}};
        for (Object[] c : cases) {
            HttpException e = HttpException.Custom.toException((int) c[0], "phrase", Observable.just("body"));
            assertEquals("code " + c[0], c[1], e.getClass());
            assertEquals(c[0], e.getCode());
        }
        // For 600, which has no matching status, getStatus returns null.
        assertNull(HttpException.Custom.toException(600, "phrase", Observable.empty()).getStatus());
    }
}

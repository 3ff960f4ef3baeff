/*
 * Checks that codecs are chosen by the method's @Consumes media type, whether they are declared on
 * the interface with @Encoder and @Decoder or added to the builder one at a time or as whole maps.
 * For "application/x-star", "abc" is encoded to "*abc*", and the echo decodes to "decoded:*abc*".
 * For "application/x-upper", "abc" is sent as "ABC" and the echo is reversed to "CBA".
 */
package com.calvitro.charon;

import static org.junit.Assert.assertEquals;

import com.google.common.collect.ImmutableMap;
import com.calvitro.charon.annotations.Decoder;
import com.calvitro.charon.annotations.Encoder;
import com.calvitro.charon.annotations.Http;
import com.calvitro.charon.encdec.ByteArrayEncodeResult;
import com.calvitro.charon.encdec.EncodeRequest;
import com.calvitro.charon.encdec.EncodeResult;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.function.BiFunction;
import java.util.function.Function;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.MediaType;

import org.junit.After;
import org.junit.Test;

import rx.Observable;

public class CodecTest {

    public static class Star implements Function<EncodeRequest, Observable<EncodeResult>> {
        @Override
        public Observable<EncodeResult> apply(EncodeRequest request) {
            // values()[0] is the first argument value, the method's body string.
            return Observable.just(new ByteArrayEncodeResult(("*" + request.values()[0] + "*").getBytes()));
        }
    }

    public static class Tagged implements BiFunction<Observable<byte[]>, Type, Observable> {
        @Override
        public Observable apply(Observable<byte[]> bytes, Type type) {
            // The requested Type is ignored; every emitted byte array becomes a tagged string.
            return bytes.map(b -> "decoded:" + new String(b));
        }
    }

    @Http
    @Encoder(contentType = "application/x-star", encoder = Star.class)
    @Decoder(contentType = "application/x-star", decoder = Tagged.class)
    public interface Api {
        @POST
        @Path("/echo")
        @Consumes("application/x-star")
        String star(String text);

        @POST
        @Path("/echo")
        @Consumes("application/x-upper")
        String upper(String text);
    }

    private final TestServer server = new TestServer();

    public CodecTest() throws Exception {
    }

    @After
    public void stop() {
        server.close();
    }

    @Test
    public void ownEncodersAndDecodersServeTheirMediaTypes() {
        MediaType upper = MediaType.valueOf("application/x-upper");
        Function<EncodeRequest, Observable<EncodeResult>> upperEncoder = request ->
                Observable.just(new ByteArrayEncodeResult(request.values()[0].toString().toUpperCase().getBytes()));
        BiFunction<Observable<byte[]>, Type, Observable> reverse = (bytes, type) ->
                bytes.map(b -> new StringBuilder(new String(b)).reverse().toString());

        // The builder's x-upper encoder and decoder sit beside the interface's x-star codecs, and
        // both pairs work in the same client.
        Api api = Charon.from(Api.class).url(server.url()).putEncoder(upper, upperEncoder).putDecoder(upper, reverse).build();
        assertEquals("decoded:*abc*", api.star("abc"));
        assertEquals("*abc*", server.bodyText());
        // The Content-Type header carries the @Consumes media type that picked the encoder.
        assertEquals("application/x-star", server.headers.getFirst("Content-Type"));
        assertEquals("CBA", api.upper("abc"));
        assertEquals("ABC", server.bodyText());

        // A second client gets the same x-upper codecs through maps instead of single puts and
        // gives the same "CBA".
        Api fromMaps = Charon.from(Api.class).url(server.url())
                .encoders(new HashMap<>(ImmutableMap.of(upper, upperEncoder)))
                .decoders(new HashMap<>(ImmutableMap.of(upper, reverse))).build();
        assertEquals("CBA", fromMaps.upper("abc"));
    }
}

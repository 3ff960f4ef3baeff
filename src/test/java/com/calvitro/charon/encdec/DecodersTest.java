/*
 * Tests the built-in json and text decoders and CharonUtils.deductiveDecoder on bodies that arrive
 * as Observables of byte chunks. Target types come from the generic return types of a small
 * interface, so List, Set and Map element types are known to the decoder. The cases split JSON
 * tokens and multi-byte characters across chunks and feed empty streams. Small helpers block on
 * the result or check that nothing was emitted.
 */
package com.calvitro.charon.encdec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calvitro.charon.CallTest.Item;
import com.calvitro.charon.utils.CharonUtils;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

import rx.Observable;

public class DecodersTest {

    /**
     * Never implemented; its methods only supply generic return types as Type arguments to the
     * decoders.
     */
    public interface Types {
        List<Item> list();

        Set<Item> set();

        Map<String, Integer> map();
    }

    private static Type type(String method) throws Exception {
        return Types.class.getMethod(method).getGenericReturnType();
    }

    private static Object single(Observable<?> decoded) {
        return decoded.toBlocking().single();
    }

    private static boolean empty(Observable<?> decoded) {
        return decoded.isEmpty().toBlocking().single();
    }

    @Test
    public void decodersJoinChunksAndBuildGenericTypes() throws Exception {
        // The JSON is split mid-key across two chunks, so decoding only works if chunks are joined
        // before parsing.
        Observable<byte[]> listJson = Observable.just("[{\"name\":\"a\",\"co".getBytes(), "unt\":1}]".getBytes());
        List<?> list = (List<?>) single(BuiltinDecoders.json.apply(listJson, type("list")));
        assertEquals(1, ((Item) list.get(0)).count);
        Set<?> set = (Set<?>) single(BuiltinDecoders.json.apply(Observable.just("[{\"name\":\"s\"}]".getBytes()), type("set")));
        assertEquals("s", ((Item) set.iterator().next()).name);
        Map<?, ?> map = (Map<?, ?>) single(BuiltinDecoders.json.apply(Observable.just("{\"k\":2}".getBytes()), type("map")));
        assertEquals(2, map.get("k"));
        // No chunks yields no value, not an error and not null.
        assertTrue(empty(BuiltinDecoders.json.apply(Observable.empty(), Item.class)));

        // The two bytes of é fall in different chunks, so the text is correct only if it is
        // decoded after joining rather than per chunk.
        byte[] accented = "é".getBytes(StandardCharsets.UTF_8);
        assertEquals("aéb", single(BuiltinDecoders.text.apply(Observable.just(new byte[]{'a', accented[0]},
                new byte[]{accented[1], 'b'}), String.class)));
        assertTrue(empty(BuiltinDecoders.text.apply(Observable.empty(), String.class)));
    }

    @Test
    public void deductiveDecoderTakesStringBytesAndVoidOnly() {
        // Observable.just replays for each subscriber, so every decoder call below sees both
        // chunks.
        Observable<byte[]> chunks = Observable.just("aé".getBytes(StandardCharsets.UTF_8), "c".getBytes());
        assertEquals("aéc", single(CharonUtils.deductiveDecoder.apply(chunks, String.class)));
        // first() returns the first chunk's bytes alone, so for byte[] the chunks are not joined
        // as they are for String.
        assertArrayEquals("aé".getBytes(StandardCharsets.UTF_8), (byte[]) CharonUtils.deductiveDecoder.apply(chunks, byte[].class)
                .toBlocking().first());
        assertTrue(empty(CharonUtils.deductiveDecoder.apply(chunks, Void.class)));
        // Any other type is refused without a media type; falling through the try ends the test
        // with an AssertionError.
        try {
            single(CharonUtils.deductiveDecoder.apply(chunks, Item.class));
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("unconvertible type"));
            return;
        }
        throw new AssertionError("an Item is not decoded without a media type");
    }
}

package com.calvitro.charon.encdec;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.fasterxml.jackson.databind.type.MapLikeType;
import com.google.common.base.Throwables;
import com.calvitro.charon.utils.Action2Exp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;
import java.util.function.BiFunction;

import javax.ws.rs.core.MediaType;

import rx.Observable;

/**
 * Decoders for media types that are registered for default: text, JSON, html
 * <p>
 * This is out of the box supported by proxies without explicitly defining
 * them in the consumes field of the proxy
 */
public enum BuiltinDecoders implements BiFunction<Observable<byte[]>, Type, Observable> {

    /**
     * Json decoder for application/json
     * <p>Unmarshalls primitive, non-functional interfaces, maps and nested structures of these</p>
     */
    json(MediaType.APPLICATION_JSON_TYPE),
    /**
     * String decoder for text/plain
     */
    text(MediaType.TEXT_PLAIN_TYPE),
    /**
     * String decoder for text/html
     */
    html(MediaType.TEXT_HTML_TYPE);

    /**
     * Concatenates all chunks before decoding, so a character split across two chunks stays
     * intact. An empty body completes with no item instead of emitting an empty string. Decoding
     * uses UTF-8, whatever the platform default charset, and the type argument is ignored.
     */
    static final BiFunction<Observable<byte[]>, Type, Observable<Object>> textFunc = (buffer, type) ->
            buffer.collect(ByteArrayOutputStream::new, Action2Exp.sAction(OutputStream::write))
                    .flatMap(baos -> {
                        byte[] bytes = baos.toByteArray();
                        switch (bytes.length) {
                            case 0:
                                return Observable.empty();
                            default:
                                return Observable.just(new String(bytes, 0, bytes.length, StandardCharsets.UTF_8));
                        }
                    });


    /**
     * Shared by every decode call. The static initializer below configures it once.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * An empty body yields an empty Observable. A plain Class is read directly. A parameterized
     * Map takes its key and value types from its first two type arguments. Any other parameterized
     * type is read as a Collection of its first type argument. Type arguments must themselves be
     * Class instances, so nested generics such as List<List<X>> fail with a ClassCastException.
     */
    static final BiFunction<Observable<byte[]>, Type, Observable<Object>> jsonFunc = (incomingBytes, type) -> {
        return incomingBytes.collect(ByteArrayOutputStream::new, Action2Exp.sAction(OutputStream::write))
                .map(ByteArrayOutputStream::toByteArray)
                .flatMap(bytes -> {
                    if (bytes.length == 0)
                        return Observable.empty();
                    try {
                        if (type instanceof Class)
                            return Observable.just(objectMapper.readValue(bytes, (Class) type));
                        else if (type instanceof ParameterizedType) {
                            ParameterizedType clzType = (ParameterizedType) type;
                            if (clzType.getRawType() == Map.class) {//should handle map
                                MapLikeType mlt = objectMapper.getTypeFactory()
                                        .constructMapLikeType(Map.class,
                                                (Class<?>) (clzType.getActualTypeArguments()[0]),
                                                (Class<?>) (clzType.getActualTypeArguments()[1]));
                                return Observable.just(objectMapper.readValue(bytes, mlt));
                            } else { //should handle other Generic classes
                                CollectionType ct = objectMapper.getTypeFactory()
                                        .constructCollectionType((Class<? extends Collection>) (clzType.getRawType()),
                                                (Class<?>) (clzType.getActualTypeArguments()[0]));
                                return Observable.just(objectMapper.readValue(bytes, ct));
                            }
                        }
                    } catch (IOException e) {
                        // Throwables.propagate throws a RuntimeException wrapping the IOException,
                        // so parse errors reach the subscriber as onError. The return below is
                        // reached only for types that are neither Class nor ParameterizedType.
                        Throwables.propagate(e);
                    }
                    return Observable.empty();
                });
    };

    private final MediaType mediaType;

    private BiFunction<Observable<byte[]>, Type, Observable<Object>> decoder;

    BuiltinDecoders(MediaType mediaType) {
        this.mediaType = mediaType;
    }

    static {
        // Unknown JSON properties are skipped rather than failing, so a body may carry fields the
        // target class lacks.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    static {
        // Enum constants are created before the static function fields are initialised. Passing
        // those fields to the constructor would hand in null, so decoders are attached here
        // instead.
        json.decoder = jsonFunc;
        text.decoder = textFunc;
        html.decoder = textFunc;
    }

    /**
     * {@inheritDoc}
     * @param content the observable of the encoded bytes
     * @param type the type of the object to decode to
     */
    @Override
    public Observable<Object> apply(Observable<byte[]> content, Type type) {
        // Every constant gets its decoder in the static block above, so this is set once the class
        // is initialised.
        return decoder.apply(content, type);
    }

    public MediaType getMediaType() {
        return mediaType;
    }

}

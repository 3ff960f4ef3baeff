/*
 * Builds a client for an HTTP interface in three layers of codecs and configuration, then hands
 * everything to CharonHttpFactory. The constructor reads the default client id and URL from @Http,
 * and the fluent setters override them. Encoders and decoders are merged in build() in a fixed
 * order: built-in enum values first, then @Encoder/@Decoder annotations on the interface, then
 * maps given to the setters. Each layer replaces entries of the one before for the same media
 * type. Configuration resolvers are kept in a list that starts with system properties and OAuth
 * defaults, and config() calls append to it.
 */
package com.calvitro.charon;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static org.apache.commons.lang3.StringUtils.isEmpty;

import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableMap;
import com.calvitro.charon.annotations.Decoder;
import com.calvitro.charon.annotations.Encoder;
import com.calvitro.charon.annotations.Http;
import com.calvitro.charon.conf.MapPropertyResolver;
import com.calvitro.charon.conf.PropertyResolver;
import com.calvitro.charon.conf.SystemPropertyResolver;
import com.calvitro.charon.encdec.BuiltinDecoders;
import com.calvitro.charon.encdec.BuiltinEncoders;
import com.calvitro.charon.encdec.EncodeRequest;
import com.calvitro.charon.encdec.EncodeResult;

import java.lang.reflect.Type;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.ws.rs.core.MediaType;

import rx.Observable;

public class CharonBuilder<T> {

    private final Class<T> type;

    /**
     * Starts with a system-property resolver followed by map defaults for OAuth: a 10000 timeout,
     * -1 retries and a 200 retry interval. Resolvers from config() are appended after these two in
     * call order. How the list is ranked is left to CharonHttpFactory.
     */
    private final List<PropertyResolver> config = new LinkedList<PropertyResolver>() {
        {
            add(new SystemPropertyResolver());
            add(new MapPropertyResolver(new HashMap<String, String>() {
                {
                    put("oauth.timeout", "10000");
                    put("oauth.retries", "-1");
                    put("oauth.retriesInterval", "200");
                }
            }));
        }
    };
    /**
     * Holds only the caller's overrides; built-in and annotated codecs are added in build(), so an
     * empty map still yields a working set.
     */
    private Map<MediaType, BiFunction<Observable<byte[]>, Type, Observable>> decoders = new HashMap<>();
    private Map<MediaType, Function<EncodeRequest, Observable<EncodeResult>>> encoders = new HashMap<>();


    private Optional<String> clientId;

    private Optional<String> url;

    CharonBuilder(Class<T> type) {
        checkArgument(type.isInterface(), "the class must be an interface");
        this.type = type;

        boolean httpPresent = type.isAnnotationPresent(Http.class);
        this.clientId = httpPresent ?
                !isEmpty(type.getAnnotation(Http.class).value()) ?
                        Optional.of(type.getAnnotation(Http.class).value())
                        : Optional.empty()
                : Optional.empty();
        this.url = httpPresent ?
                !isEmpty(type.getAnnotation(Http.class).url()) ? Optional.of(type.getAnnotation(Http.class).url())
                        : Optional.empty()
                : Optional.empty();
    }

    public CharonBuilder<T> clientId(String clientId) {
        // A null or empty id clears any value taken from @Http, rather than being ignored.
        this.clientId = isEmpty(clientId) ? Optional.empty() : Optional.of(clientId);
        return this;
    }

    public CharonBuilder<T> url(String url) {
        this.url = isEmpty(url) ? Optional.empty() : Optional.of(url);
        return this;
    }

    /**
     * Replaces the whole override map and keeps the caller's instance, so decoders added earlier
     * with putDecoder are dropped. Later putDecoder calls write into the caller's map, which must
     * therefore be mutable.
     */
    public CharonBuilder<T> decoders(Map<MediaType, BiFunction<Observable<byte[]>, Type, Observable>> decoders) {
        checkNotNull(decoders);
        this.decoders = decoders;
        return this;
    }

    public CharonBuilder<T> putDecoder(MediaType mediaType, BiFunction<Observable<byte[]>, Type, Observable> decoder) {
        checkNotNull(mediaType);
        checkNotNull(decoder);
        this.decoders.put(mediaType, decoder);
        return this;
    }

    /**
     * Same replace-and-share rule as decoders(map), applied to encoders.
     */
    public CharonBuilder<T> encoders(Map<MediaType, Function<EncodeRequest, Observable<EncodeResult>>> encoders) {
        checkNotNull(encoders);
        this.encoders = encoders;
        return this;
    }

    public CharonBuilder<T> putEncoder(MediaType mediaType, Function<EncodeRequest, Observable<EncodeResult>> encoder) {
        checkNotNull(mediaType);
        checkNotNull(encoder);
        this.encoders.put(mediaType, encoder);
        return this;
    }

    public CharonBuilder<T> config(Map<String, String> map) {
        checkNotNull(map);
        // Wraps the map in a resolver appended after every resolver added so far.
        this.config.add(new MapPropertyResolver(map));
        return this;
    }

    public CharonBuilder<T> config(PropertyResolver resolver) {
        checkNotNull(resolver);
        this.config.add(resolver);
        return this;
    }

    /**
     * Each call creates a new factory with fresh default proxy and client options. The codec maps
     * are recomputed from the current builder state on every call.
     */
    public T build() {
        return new CharonHttpFactory<T>(type, withAnnotatedDecoders(), withAnnotatedEncoders(), config, clientId, url,
                new ProxyOptions(), new ClientOptions()).build();
    }

    private Map<MediaType, Function<EncodeRequest, Observable<EncodeResult>>> withAnnotatedEncoders() {
        // Collectors.toMap throws IllegalStateException if two built-in encoders report the same
        // media type, so each enum value must map to a distinct type.
        Map<MediaType, Function<EncodeRequest, Observable<EncodeResult>>> ret = Arrays.stream(BuiltinEncoders.values())
                .map(enc -> new AbstractMap.SimpleEntry<>(enc.getMediaType(),
                        (Function<EncodeRequest, Observable<EncodeResult>>) enc))
                .collect(Collectors.toMap(AbstractMap.SimpleEntry::getKey, AbstractMap.SimpleEntry::getValue));
        Encoder[] ans = type.getDeclaredAnnotationsByType(Encoder.class);
        if (ans != null && ans.length > 0) {
            // Annotations left at the DEFAULT encoder class are skipped. A repeated annotation
            // with the same contentType replaces the earlier one in the map.
            Arrays.stream(ans).filter(encoder -> encoder.encoder() != Encoder.DEFAULT.class)
                    .forEach(encoder -> {
                        try {
                            // The encoder class needs an accessible no-arg constructor. An
                            // unparsable contentType makes MediaType.valueOf throw, and that
                            // exception is caught below as well.
                            ret.put(MediaType.valueOf(encoder.contentType()),
                                    encoder.encoder().newInstance());
                        } catch (Exception e) {
                            // Throwables.propagate always rethrows, wrapping checked exceptions in
                            // RuntimeException, so a bad annotation aborts build().
                            Throwables.propagate(e);
                        }
                    });
        }
        // Runs last so that an explicitly registered encoder wins over both annotated and built-in
        // ones for the same media type.
        ret.putAll(encoders);
        // The immutable copy means later changes to the builder or to the caller's map do not
        // affect an already built client.
        return ImmutableMap.copyOf(ret);
    }

    private Map<MediaType, BiFunction<Observable<byte[]>, Type, Observable>> withAnnotatedDecoders() {
        // Mirrors withAnnotatedEncoders with the same precedence: built-ins first, then
        // annotations, then explicit decoders. The key set of this map also becomes the Accept
        // header sent by CharonHandler.
        Map<MediaType, BiFunction<Observable<byte[]>, Type, Observable>> ret = Arrays.stream(BuiltinDecoders.values())
                .map(dec -> new AbstractMap.SimpleEntry<>(dec.getMediaType(),
                        (BiFunction<Observable<byte[]>, Type, Observable>) dec))
                .collect(Collectors.toMap(AbstractMap.SimpleEntry::getKey, AbstractMap.SimpleEntry::getValue));
        Decoder[] ans = type.getDeclaredAnnotationsByType(Decoder.class);
        if (ans != null && ans.length > 0) {
            Arrays.stream(ans).filter(decoder -> decoder.decoder() != Decoder.DEFAULT.class)
                    .forEach(decoder -> {
                        try {
                            ret.put(MediaType.valueOf(decoder.contentType()),
                                    decoder.decoder().newInstance());
                        } catch (Exception e) {
                            Throwables.propagate(e);
                        }
                    });
        }
        ret.putAll(decoders);
        return ImmutableMap.copyOf(ret);
    }
}

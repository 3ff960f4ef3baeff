/*
 * Static helpers that encode method arguments into content and decode byte streams into target
 * types. They also resolve a method's element type by reflection, look up codecs by media type,
 * join dotted names, convert Netty buffers and headers, and choose a proxy from JVM system
 * properties. The default encoder relies on filterParam2Values, which pairs an EncodeRequest's
 * parameters and values by index.
 */
package com.calvitro.charon.utils;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import com.calvitro.charon.ProxyOptions;
import com.calvitro.charon.RawResponse;
import com.calvitro.charon.encdec.DeductiveEncoder;
import com.calvitro.charon.encdec.EncodeRequest;
import com.calvitro.charon.encdec.EncodeResult;
import com.calvitro.charon.encdec.StringEncodeResult;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.http.HttpHeaders;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.StreamSupport;

import javax.validation.constraints.NotNull;
import javax.ws.rs.core.MediaType;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;

public class CharonUtils {

    private static final Logger log = LoggerFactory.getLogger(CharonUtils.class);

    /**
     * Default encoder: the one argument whose parameter has no annotations goes to a
     * DeductiveEncoder, given a function that emits that argument's toString as a
     * StringEncodeResult.
     */
    public static final Function<EncodeRequest, Observable<EncodeResult>> deductiveEncoder =
            singleNoAnnotatedArgument(new DeductiveEncoder(o -> Observable.just(new StringEncodeResult(o.toString()))));


    /**
     * The target type is matched with isAssignableFrom, so a supertype also matches: Object or
     * CharSequence takes the String branch because it is tested first. Only Class targets are
     * handled, so a ParameterizedType such as List<String> gets the error.
     */
    public static BiFunction<Observable<byte[]>, Type, Observable> deductiveDecoder = (content, clazz) -> {
        if (clazz instanceof Class && ((Class) clazz).isAssignableFrom(String.class)) {
            // All chunks are gathered into one array before decoding, so multi-byte characters
            // split across chunks stay intact. The decode uses UTF-8.
            return content.collect(ByteArrayOutputStream::new, Action2Exp.sAction(OutputStream::write))
                    .map(ByteArrayOutputStream::toByteArray)
                    .map(data -> new String(data, StandardCharsets.UTF_8));
        } else if (clazz instanceof Class && ((Class<?>) clazz).isAssignableFrom(byte[].class)) {
            // byte[] targets get the chunks as they arrive, one array per chunk, not joined.
            return content;
        } else if (clazz instanceof Class && (((Class) clazz).isAssignableFrom(Void.class) || StringUtils.equalsIgnoreCase("void", clazz.getTypeName()))) {
            // Void, or primitive void whose type name is "void", discards the body: the result
            // completes with no items and never subscribes to content.
            return Observable.empty();
        }
        return Observable.error(new IllegalArgumentException(String.format("unconvertible type:%s", clazz.getTypeName())));
    };

    /**
     * Returns defaultObj when the input or the transformer's result is null or prints as "". For
     * example, nullSafe(" ", String::trim, "d") calls trim, gets "" and returns "d".
     */
    public static <R, T> T nullSafe(R t, @NotNull Function<R, T> transformer, T defaultObj) {
        Preconditions.checkNotNull(transformer, "transformer cannot be null");
        if (t == null || t.toString().equals("")) {
            return defaultObj;
        } else {
            T ret = transformer.apply(t);
            return (ret == null || ret.toString().equals("")) ? defaultObj : ret;
        }
    }

    /**
     * A null media type, or one with no compatible key, raises IllegalArgumentException instead of
     * giving an empty result.
     */
    @Deprecated
    public static <T> T findCompatible(Map<MediaType, T> clientDecoders, MediaType mediaType) {
        return findCompatible(clientDecoders, Optional.ofNullable(mediaType)).orElseThrow(() -> new IllegalArgumentException(String.format("%s not found on configured encoders/decoders", mediaType)));
    }

    /**
     * The first compatible key in the map's own iteration order wins, so with wildcard keys the
     * result depends on that order.
     */
    public static <T> Optional<T> findCompatible(Map<MediaType, T> clientDecoders, Optional<MediaType> mediaType) {
        //FIXME: can I sort the mediatypes
        return mediaType.flatMap(t ->
                clientDecoders.keySet().stream()
                        .filter(media -> media.isCompatible(t))
                        .findFirst())
                .map(clientDecoders::get);
    }

    public static <P> P[] null2empty(P[] args, Class<P> clz) {
        return args == null ? (P[]) Array.newInstance(clz, 0) : args;
    }

    /**
     * Observable<RawResponse<Foo>> gives Foo, Observable<List<Foo>> gives List<Foo>,
     * RawResponse<Foo> gives Foo, and a plain List<Foo> is returned whole.
     */
    public static Type actualClazz(Method method) {
        if (method.getGenericReturnType() instanceof Class) {
            return method.getGenericReturnType();
        }
        // A return type that is neither a Class nor a ParameterizedType, such as a type variable,
        // fails this cast with ClassCastException.
        ParameterizedType parameterizedType = ((ParameterizedType) method.getGenericReturnType());

        //FIXME: how can I do with a stream?

        if (parameterizedType.getRawType() == Observable.class) {
            if (parameterizedType.getActualTypeArguments()[0] instanceof ParameterizedType) {
                ParameterizedType typeArgument = (ParameterizedType) parameterizedType.getActualTypeArguments()[0];
                if (typeArgument.getRawType() == RawResponse.class) {
                    return typeArgument.getActualTypeArguments()[0];
                }
            }
            return parameterizedType.getActualTypeArguments()[0];
        } else {
            if (parameterizedType.getRawType() == RawResponse.class) {
                return parameterizedType.getActualTypeArguments()[0];
            }
        }
        return parameterizedType;
    }

    /**
     * Null and empty entries are dropped first, so ["a", "", "b"] with '.' gives "a.b" with no
     * doubled separator. The separator '\0' means no separator at all.
     */
    public static String join(Collection<CharSequence> strings, Character separator) {
        Object[] array = strings.stream().filter(StringUtils::isNotEmpty).toArray();
        if (separator == '\0') {
            return StringUtils.join(array);
        } else {
            return StringUtils.join(array, separator);
        }
    }

    public static String join(Collection<CharSequence> strings) {
        return join(strings, '.');
    }

    public static String join(CharSequence... strings) {
        return join(Arrays.asList(strings));
    }

    public static String join(Character separator, CharSequence... strings) {
        return join(Arrays.asList(strings), separator);
    }

    /**
     * placeholder("a", "b") gives "${a.b}". The outer join uses '\0' so that nothing is inserted
     * around "${" and "}".
     */
    public static String placeholder(CharSequence... strings) {
        return join(ImmutableList.<CharSequence>builder().add("${").add(join(strings)).add("}").build(), '\0');
    }

    /**
     * Pairs parameters()[i] with values()[i], so values must be at least as long as parameters.
     * The matching values are returned in declaration order.
     */
    public static Function<EncodeRequest, List<Object>> filterParam2Values(Predicate<AnnotatedElement> filter) {
        return request -> IntStream.range(0, request.parameters().length)
                .filter(i -> filter.test(request.parameters()[i]))
                .mapToObj(i -> request.values()[i])
                .collect(Collectors.toList());
    }

    public static Function<EncodeRequest, List<AnnotatedElement>> filterParam(Predicate<AnnotatedElement> filter) {
        return request -> IntStream.range(0, request.parameters().length)
                .filter(i -> filter.test(request.parameters()[i]))
                .mapToObj(i -> request.parameters()[i])
                .collect(Collectors.toList());
    }

    public static byte[] bytes(ByteBuf content) {
        // When the buffer has a backing array, only its readable region is copied out, since the
        // array may be larger than the buffer and shared with other buffers.
        if (content.hasArray()) {
            // For example, arrayOffset 16, readerIndex 2 and writerIndex 10 copy array positions
            // 18 through 25, which is 8 bytes.
            return Arrays.copyOfRange(content.array(), content.arrayOffset() + content.readerIndex(),
                    content.arrayOffset() + content.writerIndex());
        } else {
            byte[] bytes = new byte[content.readableBytes()];
            // Reading at an absolute index leaves readerIndex unchanged, as the array branch does,
            // so the buffer can still be consumed afterwards.
            content.getBytes(content.readerIndex(), bytes);
            return bytes;
        }
    }

    public static String formatDate(long milliseconds) {
        // A new formatter is made per call because SimpleDateFormat is not thread-safe. It uses
        // the JVM's default time zone, and the output carries no zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        return sdf.format(new Date(milliseconds));
    }

    /**
     * A port of -1 is replaced by the scheme's default, compared case-insensitively, so ("HTTPS",
     * -1) gives 443. An unknown scheme keeps -1.
     */
    public static int urlPort(int port, String protocol) {
        if (port == -1) {
            switch (protocol.toLowerCase()) {
                case "http":
                    return 80;
                case "https":
                    return 443;
                default:
                    return port;
            }
        } else {
            return port;
        }
    }

    public static Multimap<String, String> convertHttpHeaders(HttpHeaders headers) {

        // The headers are walked in order in a sequential stream, so a name that is repeated keeps
        // every value, in arrival order.
        return StreamSupport.stream(Spliterators.spliteratorUnknownSize(headers.iteratorAsString(), Spliterator.ORDERED), false)
                .collect(ImmutableMultimap::<String, String>builder,
                        (map, entry) -> map.put(entry.getKey(), entry.getValue()),
                        (map1, map2) -> map1.putAll(map2.build()))
                .build();
    }

    /**
     * An empty ProxyOptions means no proxy. It is returned for local hosts, for excluded hosts and
     * when no proxy host is set. When both proxy hosts are set, http.proxyHost is chosen over
     * https.proxyHost.
     */
    public static ProxyOptions proxy(InetSocketAddress url) {
        if (url.getHostName().equalsIgnoreCase("localhost") || StringUtils.startsWith(url.getHostName(), "127")) {
            return new ProxyOptions();
        }
        String nonProxied = System.getProperty("http.nonProxyHosts");
        // Each '|'-separated pattern becomes a regex by turning '*' into ".*", and it must match
        // the whole host name. For example, "*.internal" becomes ".*.internal", which matches
        // "db.internal".
        boolean valid = StringUtils.isEmpty(nonProxied)
                || !Arrays.stream(StringUtils.split(nonProxied, '|'))
                .filter(str -> url.getHostName().matches(str.replace("*", ".*")))
                .findFirst().isPresent();
        if (!valid) {
            return new ProxyOptions();
        } else {
            String host = System.getProperty("http.proxyHost");
            if (!StringUtils.isEmpty(host)) {
                // A missing port property falls back to 80 here and to 443 for https. A
                // non-numeric value raises NumberFormatException.
                return new ProxyOptions(ProxyOptions.ProxyType.http, host, Integer.valueOf(StringUtils.defaultString(System.getProperty("http.proxyPort"), "80")));
            } else {
                String httpsHost = System.getProperty("https.proxyHost");
                if (!StringUtils.isEmpty(httpsHost)) {
                    return new ProxyOptions(ProxyOptions.ProxyType.https, httpsHost, Integer.valueOf(StringUtils.defaultString(System.getProperty("https.proxyPort"), "443")));
                }
            }
            return new ProxyOptions();
        }
    }

    public static final Function<EncodeRequest, Observable<EncodeResult>> singleNoAnnotatedArgument(Function<Object, Observable<EncodeResult>> deductiveEncoder) {
        return CharonUtils.filterParam2Values(parameter -> parameter.getAnnotations().length == 0)
                .andThen(objects -> {
                    switch (objects.size()) {
                        case 0:
                            return Observable.just(new EncodeResult() {
                                @Override
                                public Multimap<String, Object> headers() {
                                    return ImmutableMultimap.of();
                                }

                                @Override
                                public Observable<byte[]> content() {
                                    return Observable.empty();
                                }
                            });
                        case 1:
                            return deductiveEncoder.apply(objects.get(0));
                        default:
                            // More than one unannotated argument is thrown at once when the
                            // function is applied, not emitted as an Observable error.
                            throw new IllegalArgumentException(String.format("the method contains %s arguments which could be serialize", objects.size()));
                    }
                });

    }


}

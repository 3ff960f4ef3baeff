package com.calvitro.charon.encdec;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvitro.charon.annotations.Disposition;
import com.calvitro.charon.utils.CharonUtils;
import com.calvitro.charon.utils.SupplierExp;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.ws.rs.FormParam;
import javax.ws.rs.core.MediaType;

import reactor.util.function.Tuple2;
import reactor.util.function.Tuples;

import rx.Observable;

/**
 * Charon registered built-in encoders
 *
 */
public enum BuiltinEncoders implements Function<EncodeRequest, Observable<EncodeResult>> {

    /**
     * Json encoder for application/json
     * <p>Marshalls primitive, non-functional interfaces, maps and nested structures of these</p>
     */
    json(MediaType.APPLICATION_JSON_TYPE),
    /**
     * Encoder for text/plain, delegating to the deductive encoder
     */
    text(MediaType.TEXT_PLAIN_TYPE),
    /**
     * Multipart encoder for multipart/form-data
     * <p>Parameters annotated with {{@link com.calvitro.charon.annotations.Disposition}} are sent
     * according to http multipart request format
     * </p>
     */
    multipart(MediaType.MULTIPART_FORM_DATA_TYPE);

    /**
     * Encodes the parameters annotated with {@link javax.ws.rs.FormParam} as an url-encoded form
     */
    public static final Function<EncodeRequest, Observable<EncodeResult>> urlEncoder = request -> {
        // Only FormParam-annotated parameters are encoded, in parameter order, as name=value pairs
        // joined by '&'. Values go through toString() and UTF-8 URL encoding, e.g. a="x y" and b=1
        // become "a=x+y&b=1". A null value is left out. With no form parameters the body is empty.
        // getBytes() below uses the platform default charset.
        String encoded =
                IntStream.range(0, request.parameters().length)
                        .filter(i -> request.parameters()[i].isAnnotationPresent(FormParam.class))
                        .filter(i -> request.values()[i] != null)
                        .mapToObj(i -> CharonUtils.join(Arrays.asList(request.parameters()[i]
                                        .getAnnotation(FormParam.class).value(),
                                SupplierExp.silent(() -> URLEncoder.encode(request.values()[i].toString(), "UTF-8"))), '='))
                        .reduce((t, u) -> t + "&" + u)
                        .orElseGet(() -> "");
        return Observable.just(new ByteArrayEncodeResult(encoded.getBytes()));
    };


    /**
     * Pairs each Disposition-annotated parameter with its value, in parameter order, and hands the
     * list to MultipartEncoder. Unannotated parameters are dropped.
     */
    static final Function<EncodeRequest, Observable<EncodeResult>> multipartFunc =
            ((Function<EncodeRequest, List<Tuple2<Disposition, Object>>>) request ->
                    IntStream.range(0, request.parameters().length)
                            .filter(i -> request.parameters()[i].isAnnotationPresent(Disposition.class))
                            .mapToObj(i -> Tuples.of(request.parameters()[i].getAnnotation(Disposition.class),
                                    request.values()[i]))
                            .collect(Collectors.toList()))
                    .andThen(new MultipartEncoder());

    /**
     * Separate from the decoders' mapper. The static initializer below sets it to leave null
     * fields out of the output.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();


    /**
     * Strings, byte arrays, URLs, paths, files and streams are encoded by DeductiveEncoder by
     * class. Only other objects reach the fallback and are serialised to JSON.
     */
    static final Function<EncodeRequest, Observable<EncodeResult>> jsonFunc =
            CharonUtils.singleNoAnnotatedArgument(
                    new DeductiveEncoder(
                            obj -> SupplierExp.silent(() ->
                                    Observable.just(new ByteArrayEncodeResult(objectMapper.writeValueAsBytes(obj))))));

    private final MediaType mediaType;

    private Function<EncodeRequest, Observable<EncodeResult>> encoder;

    BuiltinEncoders(MediaType mediaType) {
        this.mediaType = mediaType;
    }

    static {
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
    }

    static {
        // Same ordering rule as the decoders: the constants exist before these static fields, so
        // encoders are attached here rather than in the constructor.
        json.encoder = jsonFunc;
        text.encoder = CharonUtils.deductiveEncoder;
        multipart.encoder = multipartFunc;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public Observable<EncodeResult> apply(EncodeRequest request) {
        return encoder.apply(request);
    }

    public MediaType getMediaType() {
        return mediaType;
    }
}

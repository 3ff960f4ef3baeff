/*
 * Encodes a list of Disposition-annotated values as one multipart/form-data body. Each pair goes
 * through extractData, which picks a built-in encoder by the Disposition's content type, or
 * deduces one from the value's class when none is set, and wraps the outcome in ResponseData.
 * apply zips those per-part observables and passes the resulting array to aggregate. aggregate
 * draws one random boundary, sums header, body and footer sizes into Content-Length, and streams
 * each part's header and content in list order, followed by the footer.
 */
package com.calvitro.charon.encdec;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import com.calvitro.charon.annotations.Disposition;
import com.calvitro.charon.utils.ClassMatchFunction;

import java.io.File;
import java.lang.reflect.AnnotatedElement;
import java.net.URL;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.ws.rs.core.MediaType;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.util.function.Tuple2;

import rx.Observable;
import rx.functions.FuncN;

/**
 * Multipart encoder for the request entities it is composed from
 * <p>
 *   Marshalls the objects composing the multipart request using the appropriate registered encoder with media type as specified by the content-type field
 * </p>
 *
 */
public class MultipartEncoder implements Function<List<Tuple2<Disposition, Object>>, Observable<EncodeResult>> {

    /**
     * Filled with boundary, part name, file name and content type in that order; every part, the
     * first included, starts with a CRLF before its boundary line.
     */
    static final String multipartHeaderFormat = "\r\n--%s\r\nContent-Disposition: form-data; name=\"%s\"; filename=\"%s\"\r\nContent-Type: %s\r\n\r\n";

    static final String multipartFooterFormat = "\r\n--%s--";

    static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Maps each built-in encoder's media type to the encoder; the three constants have distinct
     * media types, so toMap never sees a duplicate key.
     */
    static final Map<MediaType, BuiltinEncoders> builtinEncoders =
            Arrays.stream(BuiltinEncoders.values())
                    .map(enc -> new AbstractMap.SimpleEntry<>(enc.getMediaType(), enc))
                    .collect(Collectors.toMap(AbstractMap.SimpleEntry::getKey, AbstractMap.SimpleEntry::getValue));

    static final FuncN<EncodeResult> aggregate = results -> {
        // One boundary per aggregate call, shared by the Content-Type header and every part header
        // and footer in the content, so both must be built from this same value.
        String boundary = String.valueOf(RANDOM.nextInt(999999999));
        byte[] footer = String.format(multipartFooterFormat, boundary).getBytes();

        // Sums each part's declared length plus its formatted header's byte count, then adds the
        // footer. For example, with boundary 123456789 the footer is 15 bytes, so one 10-byte part
        // with a 100-byte header gives 125.
        long totalLength = Arrays.stream(results).map(ResponseData.class::cast)
                .map(responseData ->
                        (long) responseData.length +
                                String.format(multipartHeaderFormat,
                                        boundary, responseData.name,
                                        responseData.fileName, responseData.contentType)
                                        .getBytes().length)
                .reduce(0L, (l1, l2) -> l1 + l2) + footer.length;
        return new EncodeResult() {
            @Override
            public Multimap<String, Object> headers() {
                return ImmutableMultimap.of("Content-Length",
                        totalLength,
                        "Content-Type",
                        "multipart/form-data; boundary=" + boundary);
            }

            @Override
            public Observable<byte[]> content() {
                // The stream is sequential, so the reduce combiner is never called; parts are
                // concatenated in results order, which matches the input list order.
                return Arrays.stream(results).map(ResponseData.class::cast)
                        .map(responseData ->
                                Observable.just(String.format(multipartHeaderFormat,
                                        boundary, responseData.name,
                                        responseData.fileName, responseData.contentType).getBytes())
                                        .concatWith(responseData.content))
                        .reduce(Observable.<byte[]>empty(), Observable::concatWith, (ob1, ob2) -> ob1)
                        .concatWith(Observable.just(footer));
            }
        };
    };

    private static final Logger log = LoggerFactory.getLogger(MultipartEncoder.class);

    static class ResponseData {

        /**
         * Taken from the part encoder's Content-Length header and used only for the total length.
         */
        final int length;

        final String contentType;

        final String name;

        final String fileName;

        final Observable<byte[]> content;


        ResponseData(Integer length, String contentType, String name, String fileName, Observable<byte[]> content) {
            this.length = length;
            this.contentType = contentType;
            this.name = name;
            this.fileName = fileName;
            this.content = content;
        }
    }

    /**
     * Used only for parts without a content type. Only URL, Path and File values are accepted
     * here, so a String, byte[] or InputStream reaches the fallback and throws, even though the
     * deductive encoder accepts them.
     */
    private static ClassMatchFunction<BiFunction<Disposition, EncodeResult, ResponseData>> matchers =
            ClassMatchFunction.<BiFunction<Disposition, EncodeResult, ResponseData>>matcher()
                    .with(URL.class,
                            UrlResponseData::new)
                    .with(Path.class,
                            PathResponseData::new)
                    .with(File.class,
                            file -> new PathResponseData(file.toPath()))
                    .fallback(obj -> {
                        throw new IllegalArgumentException(String.format("%s not serializable in multipart", obj.getClass()));
                    });


    static final
    Function<Tuple2<Disposition, Object>, Observable<ResponseData>> extractData =
            param -> {
                // StringUtils.isEmpty treats both null and "" as no content type.
                if (StringUtils.isEmpty(param.getT1().contentType())) {
                    log.debug("no defined encoding for multipart request");
                    // The fallback throws synchronously inside apply, so an unsupported class
                    // fails while building the part list rather than as an onError signal; a null
                    // value fails the encoder's null check.
                    return new DeductiveEncoder(obj -> {
                        throw new IllegalArgumentException(String.format("no encoding for argument class:%s", obj.getClass()));
                    })
                            .apply(param.getT2())
                            .map(encodeResult ->
                                    matchers.match(param.getT2()).apply(param.getT1(), encodeResult));
                } else {
                    log.debug("encoding part for:{}", param.getT1().contentType());
                    // MediaType.valueOf throws on a malformed content type. When several built-in
                    // media types are compatible, for example with a wildcard, findFirst takes
                    // whichever comes first in HashMap iteration order.
                    return builtinEncoders.entrySet().stream()
                            .filter(entry -> entry.getKey().isCompatible(MediaType.valueOf(param.getT1().contentType())))
                            .map(Map.Entry::getValue)
                            .map(func -> func.apply(new EncodeRequestImpl(new Object[]{param.getT2()},
                                    new AnnotatedElement[]{new EmptyParameter()})))
                            .map(encodeResultObservable -> encodeResultObservable.map(encodeResult -> {
                                // Requires an Integer Content-Length header; a result lacking it,
                                // such as one from OnUnknowEncodeResult, makes next() throw.
                                Integer cLength = (Integer) encodeResult.headers().get("Content-Length").iterator().next();
                                return new ResponseData(cLength, param.getT1().contentType(),
                                        param.getT1().name(),
                                        param.getT1().fileName(),
                                        encodeResult.content());
                            }))
                            .findFirst()
                            .orElseThrow(() -> new IllegalArgumentException(String.format("no encoding for content-type:%s",
                                    param.getT1().contentType())));
                }
            };

    @Override
    public Observable<EncodeResult> apply(List<Tuple2<Disposition, Object>> dispositions) {
        // zip emits once, after each part observable has produced its single ResponseData, and
        // keeps them in list order.
        return Observable.zip(dispositions.stream().map(extractData).collect(Collectors.toList()), aggregate);
    }
}

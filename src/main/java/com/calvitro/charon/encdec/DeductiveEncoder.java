package com.calvitro.charon.encdec;

import com.google.common.base.Preconditions;
import com.calvitro.charon.utils.ClassMatchFunction;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Path;
import java.util.function.Function;

import rx.Observable;

/**
 * Functional deductive encoder.
 * <p>Deductively marshalls the incoming object based on its class.</p>
 *
 * Incoming object is matched against:
 * <pre>
 *     incoming object =~ ( java.lang.String | byte[] | java.net.URL | java.nio.file.Path | java.io.File | java.io.InputStream )
 *</pre>
 * String and byte[] are marshalled directly. URL, Path, File and InputStream are loaded and streamed.
 * Any other object is handed to the fallback.
 *
 */
public class DeductiveEncoder implements Function<Object, Observable<EncodeResult>> {

    /**
     * Shared matchers, with the fallback added per instance. URL, Path, File and InputStream
     * results are built lazily through Observable.create, so nothing is read until subscription.
     * InputStream results carry no Content-Length.
     */
    private static final ClassMatchFunction<Observable<EncodeResult>> template =
            ClassMatchFunction.<Observable<EncodeResult>>matcher()
                    .with(String.class,
                            string -> Observable.just(new StringEncodeResult(string)))
                    .with(byte[].class,
                            bytes -> Observable.just(new ByteArrayEncodeResult(bytes)))
                    .with(URL.class,
                            url -> Observable.create(new OnURLEncodeResult(url)))
                    .with(Path.class,
                            path -> Observable.create(new OnPathEncodeResult(path)))
                    .with(File.class,
                            file -> Observable.create(new OnPathEncodeResult((file != null) ? file.toPath() : null)))
                    .with(InputStream.class,
                            stream -> Observable.create(new OnUnknowEncodeResult(new OnStreamByte(stream))));

    private final ClassMatchFunction<Observable<EncodeResult>> matcher;


    /**
     * Create new instance with a fallback for not-matched arguments
     * @param fallback a function to apply when argument is unknown
     */
    public DeductiveEncoder(Function<Object, Observable<EncodeResult>> fallback) {
        // The instance's fallback handles any argument whose class matches none of the template
        // entries.
        this.matcher = template.fallback(fallback);

    }

    /**
     * {@inheritDoc}
     * @param arg the incoming object to marshall to byte array
     */
    @Override
    public Observable<EncodeResult> apply(Object arg) {
        // Null is rejected here, so the matchers never receive null.
        Preconditions.checkNotNull(arg, "argument must not be null");
        return matcher.match(arg);
    }

}

/*
 * Exposes a Charon client proxy as a Spring FactoryBean, configured through bean properties.
 * getObject() copies the optional client id, property resolver, encoders and decoders onto a
 * CharonBuilder, then sets the url and builds. Encoder and decoder keys are media type strings
 * parsed with MediaType.valueOf, so an unparsable key makes getObject() throw. isSingleton()
 * returns true, so the container caches the single built proxy. Closing the bean, or its
 * @PreDestroy callback, calls the static Charon.shutdown() rather than anything tied to this
 * bean's own client.
 */
package com.calvitro.charon;

import com.calvitro.charon.conf.PropertyResolver;
import com.calvitro.charon.encdec.EncodeRequest;
import com.calvitro.charon.encdec.EncodeResult;

import java.lang.reflect.Type;
import java.util.AbstractMap;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.PreDestroy;
import javax.ws.rs.core.MediaType;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.FactoryBean;

import rx.Observable;

public class HttpClientFactoryBean<T> implements FactoryBean<T>,AutoCloseable {
    private static final Logger log = LoggerFactory.getLogger(HttpClientFactoryBean.class);

    /**
     * Package-private and optional; when null, no resolver is passed to the builder.
     */
    PropertyResolver propertyResolver;
    private Class<T> type;
    private String clientId;
    private String url;
    private Map<String, Function<EncodeRequest, Observable<EncodeResult>>> encoders;
    private Map<String, BiFunction<Observable<byte[]>,Type, Observable>> decoders;

    @Override
    public T getObject() throws Exception {
        CharonBuilder<T> charonBuilder = Charon.from(type);

        // A null or empty clientId is not passed on, leaving the builder's own default in place.
        if (!StringUtils.isEmpty(clientId)) {
            charonBuilder.clientId(clientId);
        }

        if (propertyResolver != null) {
            charonBuilder.config(propertyResolver);
        }

        if(encoders != null) {
            // Keys are converted to MediaType before being handed to the builder. Two keys that
            // parse to equal MediaType values make toMap throw IllegalStateException.
            charonBuilder.encoders(encoders.entrySet().stream().map(e -> new AbstractMap.SimpleEntry<>(MediaType.valueOf(e.getKey()), e.getValue()))
                    .collect(Collectors.toMap(AbstractMap.SimpleEntry::getKey, AbstractMap.SimpleEntry::getValue)));
        }

        if(decoders != null) {
            charonBuilder.decoders(decoders.entrySet().stream().map(e -> new AbstractMap.SimpleEntry<>(MediaType.valueOf(e.getKey()), e.getValue()))
                    .collect(Collectors.toMap(AbstractMap.SimpleEntry::getKey, AbstractMap.SimpleEntry::getValue)));
        }

        // Unlike the other properties, url is passed to the builder even when it is null.
        charonBuilder.url(url);

        return charonBuilder.build();
    }

    @Override @PreDestroy
    public void close() {
        Charon.shutdown();
    }

    @Override
    public Class<?> getObjectType() {
        return type;
    }

    @Override
    public boolean isSingleton() {
        return true;
    }

    public Class<?> getType() {
        return type;
    }

    public void setType(Class<T> type) {
        this.type = type;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }


    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setPropertyResolver(PropertyResolver propertyResolver) {
        this.propertyResolver = propertyResolver;
    }

    public Map<String, Function<EncodeRequest, Observable<EncodeResult>>> getEncoders() {
        return encoders;
    }

    public void setEncoders(Map<String, Function<EncodeRequest, Observable<EncodeResult>>> encoders) {
        this.encoders = encoders;
    }

    public Map<String, BiFunction<Observable<byte[]>, Type, Observable>> getDecoders() {
        return decoders;
    }

    public void setDecoders(Map<String, BiFunction<Observable<byte[]>, Type, Observable>> decoders) {
        this.decoders = decoders;
    }
}

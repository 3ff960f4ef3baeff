/*
 * Builds a client for an annotated interface and turns it into a JDK dynamic proxy. The
 * constructor settles the base URL and client id from its arguments or the @Http annotation, and
 * gathers @OAuth attributes into a map resolver placed in the resolver list. It then builds a
 * ClientModel that maps every public method to a ClientMethodModel holding verb, URI builder,
 * header builder, media type, encoder and control limits. Most of these are suppliers or
 * functions, so placeholder resolution through config waits until they are invoked. config must
 * exist before buildServiceModel runs because the model's lambdas capture it, and build() hands
 * the finished model to a CharonHandler.
 */
package com.calvitro.charon;

import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.calvitro.charon.annotations.Control;
import com.calvitro.charon.annotations.Header;
import com.calvitro.charon.annotations.Http;
import com.calvitro.charon.annotations.OAuth;
import com.calvitro.charon.annotations.PATCH;
import com.calvitro.charon.annotations.TRACE;
import com.calvitro.charon.conf.MapPropertyResolver;
import com.calvitro.charon.conf.PlaceholderLookup;
import com.calvitro.charon.conf.PropertyResolver;
import com.calvitro.charon.encdec.EncodeRequest;
import com.calvitro.charon.encdec.EncodeResult;
import com.calvitro.charon.model.ClientMethodModel;
import com.calvitro.charon.model.ClientModel;
import com.calvitro.charon.model.ControlModel;

import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.HttpHeaders;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.HEAD;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.OPTIONS;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

import rx.Observable;

import static com.calvitro.charon.encdec.BuiltinEncoders.urlEncoder;
import static com.calvitro.charon.utils.CharonUtils.deductiveEncoder;
import static com.calvitro.charon.utils.CharonUtils.findCompatible;
import static com.calvitro.charon.utils.CharonUtils.join;
import static com.calvitro.charon.utils.CharonUtils.null2empty;
import static javax.ws.rs.core.MediaType.APPLICATION_FORM_URLENCODED_TYPE;

public class CharonHttpFactory<T> {
    protected final Class<T> type;
    protected final Map<MediaType, BiFunction<Observable<byte[]>,Type, Observable>> decoders;
    protected final Map<MediaType, Function<EncodeRequest,Observable<EncodeResult>>> encoders;
    protected final PlaceholderLookup config;
    protected final Optional<String> url;
    protected final ClientModel serviceModel;
    protected final ProxyOptions proxyOptions;
    protected final ClientOptions clientOptions;
    /**
     * Kept so build() can create a fresh method-scoped PlaceholderLookup over the same resolvers.
     */
    protected final List<PropertyResolver> configIterator;
    private final String clientId;


    public CharonHttpFactory(Class<T> type,
                             Map<MediaType, BiFunction<Observable<byte[]>,Type, Observable>> decoders, Map<MediaType,Function<EncodeRequest,Observable<EncodeResult>>> encoders,
                             List<PropertyResolver> config, Optional<String> serviceId, Optional<String> url, ProxyOptions proxyOptions,
                             ClientOptions clientOptions) {
        this.type = type;
        this.encoders = encoders;
        this.decoders = decoders;
        this.proxyOptions = proxyOptions;
        this.clientOptions = clientOptions;

        // The explicit url argument wins. Otherwise @Http.url() is used, and an empty annotation
        // value yields an empty Optional rather than Optional of "".
        this.url = Optional.ofNullable(url.orElseGet(() -> {
            if (!type.isAnnotationPresent(Http.class)) {
                return null;
            }
            String annotatedUrl = type.getAnnotation(Http.class).url();
            if (StringUtils.isNotEmpty(annotatedUrl)) {
                return annotatedUrl;
            }
            return null;
        }));

        // May stay null when neither serviceId nor a non-empty @Http.value() is given; null is
        // then passed on to join and PlaceholderLookup as is.
        clientId = serviceId.orElseGet(() -> {
            if (!type.isAnnotationPresent(Http.class)) {
                return null;
            }

            String val =  type.getAnnotation(Http.class).value();
            if (StringUtils.isNotEmpty(val)) {
                return val;
            }
            return null;
        });


        // Method-level @OAuth entries are keyed under join(clientId, methodName) and merged into
        // one builder; Guava's build() rejects duplicate keys.
        ImmutableMap.Builder<String, String> builder = Arrays.stream(type.getMethods())
                .filter(method -> method.isAnnotationPresent(OAuth.class))
                .map(method -> oauthConfig(join(clientId, method.getName()), method.getAnnotation(OAuth.class)))
                .reduce(ImmutableMap.builder(), (acc, map) -> acc.putAll(map.build()));

        // Type-level @OAuth entries use clientId alone as the key prefix.
        if (type.isAnnotationPresent(OAuth.class)) {
            builder.putAll(oauthConfig(clientId, type.getAnnotation(OAuth.class)).build());
        }

        // The supplied resolvers come first and the annotation map is added last, then the whole
        // list is reversed, so the annotation-derived resolver ends up at index 0.
        this.configIterator = Lists.reverse(ImmutableList.<PropertyResolver>builder()
                .addAll(config).add(new MapPropertyResolver(builder.build())).build());

        this.config = new PlaceholderLookup(configIterator, false, clientId);
        serviceModel = buildServiceModel();


    }

    private ClientModel buildServiceModel() {
        ClientModel model = new ClientModel(type);
        // Resolves the base URL when the supplier is called. A non-empty "url" config value is
        // itself passed through config.apply; otherwise the constructor's url is passed through
        // it; "" is returned if there is neither.
        model.setBaseUrl( () -> {

            String urlConf = config.lookup("url");
            if(!StringUtils.isEmpty(urlConf)){
                return config.apply(urlConf);

            } else {
                return url.map(this.config::apply).orElse("");
            }
        });

        // Type-level @Control is applied to the client model; a method-level @Control is applied
        // separately to that method's model in jaxrsMethod.
        if(type.isAnnotationPresent(Control.class)){
            Control control = type.getAnnotation(Control.class);
            controlModel(model, control);
        }

        fillMethods(model);

        return model;
    }

    /**
     * Takes a ControlModel, so both ClientModel and ClientMethodModel go through it. Numeric
     * settings are wrapped in lazy suppliers, while the pool strategy is copied directly.
     */
    void controlModel(ControlModel model, Control control) {
        model.setTimeout(optionalSupplier(control.timeout()));
        model.setRetries(optionalSupplier(control.retries()));
        model.setIntervalRetries(optionalSupplier(control.retriesInterval()));
        model.setMaxConcurrentRequests(optionalSupplier(control.maxConcurrentRequests()));

        model.setPoolExhaustedStrategy(control.exhaustedPoolStrategy());
        model.setBlockWait(optionalSupplier(control.blockWait()));
    }

    /**
     * Parsing repeats on each get(). Values of zero or below become empty: "0" gives
     * Optional.empty(), "30" gives Optional.of(30L). A value that is not numeric even after config
     * resolution throws only when the supplier is invoked.
     */
    Supplier<Optional<Long>> optionalSupplier(String value) {
        return  () -> {
            Long ret = controlNumber(value);
            return ret > 0 ? Optional.of(ret) : Optional.empty();
        };

    }

    /**
     * getMethods() includes inherited public methods, so each one gets a ClientMethodModel keyed
     * by its Method object.
     */
    void fillMethods(ClientModel model) {
        model.setMethods(Stream.of(type.getMethods())
          .map(method -> new AbstractMap.SimpleEntry<>(method, jaxrsMethod(model, method)))
          .collect(Collectors.toMap(AbstractMap.SimpleEntry::getKey, AbstractMap.SimpleEntry::getValue))
        );
    }
    @SuppressWarnings("unchecked")
    protected ClientMethodModel jaxrsMethod(ClientModel model, Method method) {
        // Every method model gets an Options built from the factory-wide client and proxy options.
        ClientMethodModel clientMethodModel = new ClientMethodModel(model, method, new Options(this.clientOptions, this.proxyOptions));

        // set basic elements
        if (method.isAnnotationPresent(GET.class)) {
            clientMethodModel.setHttpMethod(HttpMethod.GET);
        }

        // Each check overwrites the previous one, so a method carrying both @GET and @POST ends up
        // POST. A method with none of these annotations gets no verb set here.
        if (method.isAnnotationPresent(POST.class)) {
            clientMethodModel.setHttpMethod(HttpMethod.POST);
        }

        if (method.isAnnotationPresent(PUT.class)) {
            clientMethodModel.setHttpMethod(HttpMethod.PUT);
        }

        if (method.isAnnotationPresent(DELETE.class)) {
            clientMethodModel.setHttpMethod(HttpMethod.DELETE);
        }

        if (method.isAnnotationPresent(HEAD.class)) {
            clientMethodModel.setHttpMethod(HttpMethod.HEAD);
        }

        if (method.isAnnotationPresent(OPTIONS.class)) {
            clientMethodModel.setHttpMethod(HttpMethod.OPTIONS);
        }

        if (method.isAnnotationPresent(PATCH.class)) {
            clientMethodModel.setHttpMethod(HttpMethod.PATCH);
        }

        if (method.isAnnotationPresent(TRACE.class)) {
            clientMethodModel.setHttpMethod(HttpMethod.TRACE);
        }

        if (method.isAnnotationPresent(Path.class)) {
            // The @Path value is resolved through config each time the supplier runs, so
            // placeholder values can change between calls.
            clientMethodModel.setUriString(() -> config.apply(method.getAnnotation(Path.class).value()));
        }

        // Argument i is paired by position with parameter i. @PathParam replaces every "{name}"
        // with o.toString() unencoded, and @QueryParam values are UTF-8 URL-encoded. For example,
        // "/users/{id}" with args (42, "a b") bound to @PathParam("id") and @QueryParam("q") gives
        // "/users/42?q=a+b". A null argument bound to either annotation throws
        // NullPointerException.
        clientMethodModel.setUri( objects -> {

            String uriString = clientMethodModel.getUriString().get();
            // With null or empty arguments the template is returned as is, including any
            // unreplaced {name} segments.
            if (ArrayUtils.isEmpty(objects)) {
                return uriString ;
            }

            List<String> queryParams = new ArrayList<>();
            // fill uri
            for (int i = 0, len = objects.length; i < len; i++) {
                final Object o = objects[i];
                final Parameter param = method.getParameters()[i];
                if (param.isAnnotationPresent(PathParam.class)) {
                    uriString = uriString.replace('{' + param.getAnnotation(PathParam.class).value() + '}', o.toString());
                }

                if (param.isAnnotationPresent(QueryParam.class)) {
                    try {
                        queryParams.add(param.getAnnotation(QueryParam.class).value() + "=" + URLEncoder.encode(o.toString(),"UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        // Rethrows the checked exception unchecked; UTF-8 is a charset every Java
                        // platform must support.
                        Throwables.propagate(e);
                    }

                }
            }

            // Parameters are joined with '&' in declaration order, and the result is appended
            // after '?'.
            if (queryParams.size() > 0) {
                uriString = uriString + "?" + String.join("&", queryParams);
            }

            return uriString;
        });

        //collect headers
        clientMethodModel.setHeaders( args -> {
            // Static @Header pairs with an empty name or value are skipped, and both parts go
            // through config. @HeaderParam arguments follow by position; only the header name is
            // resolved, and the argument object itself is added as the value.
            final HttpHeaders headers = new DefaultHttpHeaders();

            Arrays.stream(Optional.ofNullable(method.getDeclaredAnnotationsByType(Header.class)).orElse(new Header[]{}))
              .filter(h -> StringUtils.isNotEmpty(h.name()) && StringUtils.isNotEmpty(h.val()))
              .forEach(h -> headers.add(config.apply(h.name()), config.apply(h.val())));

            // null2empty lets a call with null args produce only the static headers.
            Object[] objects = null2empty(args , Object.class);
            for (int i = 0, len = objects.length; i < len; i++) {
                final Parameter param = method.getParameters()[i];
                if (param.isAnnotationPresent(HeaderParam.class)) {
                    headers.add(config.apply(param.getAnnotation(HeaderParam.class).value()), objects[i]);
                }
            }
            return headers;
        });

        // Runs during construction, so an invalid media type setup fails when the factory is
        // created, not on the first call.
        setupMediaType(method, clientMethodModel);

        if (method.isAnnotationPresent(Control.class)) {
            Control control = method.getAnnotation(Control.class);
            controlModel(clientMethodModel, control);
        }

        return clientMethodModel;
    }

    void setupMediaType(Method method, ClientMethodModel clientMethodModel) {
        if (method.isAnnotationPresent(Consumes.class)) {
            clientMethodModel.setRequestMediaType(
              Optional.ofNullable(MediaType.valueOf(config.apply(method.getAnnotation(Consumes.class).value()[0])))
            );

            clientMethodModel.setEncoder(findCompatible(encoders, clientMethodModel.getRequestMediaType()).orElse(deductiveEncoder));
        }

        // @Produces names the answer's type; it sets the request's only where @Consumes is absent.
        if (method.isAnnotationPresent(Produces.class) && !method.isAnnotationPresent(Consumes.class)) {
            clientMethodModel.setRequestMediaType(
              Optional.ofNullable(
                MediaType.valueOf(config.apply(method.getAnnotation(Produces.class).value()[0]))
              )
            );
            clientMethodModel.setEncoder(findCompatible(encoders, clientMethodModel.getRequestMediaType()).orElse(deductiveEncoder));
        }

        if (method.getParameters().length > 0 &&
          Arrays.stream(method.getParameters()).filter(p -> p.getAnnotation(FormParam.class) != null).collect(Collectors.toList()).size() > 0) {
            // An absent type defaults to form-urlencoded for this check, so only a declared
            // incompatible type fails. For example, @Consumes("application/json") with a
            // @FormParam parameter throws IllegalArgumentException.
            if (!clientMethodModel.getRequestMediaType().orElse(APPLICATION_FORM_URLENCODED_TYPE).isCompatible(APPLICATION_FORM_URLENCODED_TYPE))
            {
                throw new IllegalArgumentException(String.format("cannot be %s with @FormParam arguments", clientMethodModel.getRequestMediaType()));
            }
            clientMethodModel.setRequestMediaType(Optional.of(APPLICATION_FORM_URLENCODED_TYPE));

            clientMethodModel.setEncoder(urlEncoder);
        }

        //no meta
        if (!clientMethodModel.getRequestMediaType().isPresent()) {
            clientMethodModel.setEncoder(deductiveEncoder);

        }
    }

    /**
     * A literal number is used directly, so "5000" gives 5000. Otherwise the string is resolved
     * through config and must then be numeric: a key that config resolves to "3" gives 3, and
     * anything else throws IllegalArgumentException.
     */
    Long controlNumber(String val) {
        if(NumberUtils.isNumber(val)) {
            return Long.valueOf(val);
        }

        String fromConfig = config.apply(val);
        if(NumberUtils.isNumber(fromConfig)) {
            return Long.valueOf(fromConfig);

        } else {
            throw new IllegalArgumentException("unable to find value control:" +val+ ", config:" + config);
        }
    }

    ImmutableMap.Builder oauthConfig(CharSequence prefix, OAuth oauth) {
        ImmutableMap.Builder<String, String> ret = ImmutableMap.<String, String>builder();

        if (!StringUtils.isEmpty(oauth.url())) {
            ret.put(join(prefix, "oauth.url"), oauth.url());
        }


        if (!StringUtils.isEmpty(oauth.clientId())) {
            ret.put(join(prefix, "oauth.clientId"), oauth.clientId());
        }

        if (!StringUtils.isEmpty(oauth.clientSecret())) {
            ret.put(join(prefix, "oauth.clientSecret"), oauth.clientSecret());
        }

        if (!StringUtils.isEmpty(oauth.scope())) {
            ret.put(join(prefix, "oauth.scope"), oauth.scope());
        }

        return ret;
    }

    @SuppressWarnings("unchecked")
    public <T> T build() {
        return (T) Proxy.newProxyInstance(Charon.class.getClassLoader(),
                new Class[]{type},
                new CharonHandler<>(this.decoders, this.serviceModel, (String m) -> new PlaceholderLookup(configIterator, true, clientId, m)));
    }
}

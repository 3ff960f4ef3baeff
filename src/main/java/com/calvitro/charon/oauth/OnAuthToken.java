/*
 * Supplies an OAuth access token string to each subscriber. Token requests are cached in a static
 * map keyed by client id and scope, so every instance with the same values shares one request. On
 * each subscription the cached request is looked up or started, and it is replaced when it fails
 * or its expiry time has passed. controlToken wraps a call so that a NotAuthorizedException evicts
 * the cached token and retries once. performOauth builds a client for the token endpoint and maps
 * each response to a pair of absolute expiry millis and access token.
 */
package com.calvitro.charon.oauth;

import com.google.common.collect.ImmutableMap;
import com.calvitro.charon.Charon;
import com.calvitro.charon.exp.ClientException;
import com.calvitro.charon.exp.NotAuthorizedException;
import com.calvitro.charon.exp.OAuthExeption;
import com.calvitro.charon.utils.CharonUtils;

import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.util.function.Tuple2;
import reactor.util.function.Tuples;

import rx.Observable;
import rx.Subscriber;

/**
 * more advanced cache
 * <p/>
 * it allows to have cache per client_id and scope
 */
public class OnAuthToken implements Observable.OnSubscribe<String> {
    private final static Logger log = LoggerFactory.getLogger(OnAuthToken.class);

    /**
     * Static and shared by all instances; each value is a cached Observable, so concurrent
     * subscribers share one request and replay its pair of expiry millis and token.
     */
    private final static ConcurrentHashMap<String, Observable<Tuple2<Long, String>>> tokens = new ConcurrentHashMap<>();

    /**
     * Placeholder keys resolved through config each time they are needed.
     */
    private final static String CLIENT_ID = "${oauth.clientId}";
    private final static String SCOPE = "${oauth.scope}";
    private final static String RETRIES = "${oauth.retries}";
    private final static String URL = "${oauth.url}";
    private final static String CLIENT_SECRET = "${oauth.clientSecret}";
    private final static String TIMEOUT = "${oauth.timeout}";
    private final static String RETRIES_INTERVAL = "${oauth.retriesInterval}";

    private final Function<String, String> config;

    public OnAuthToken(Function<String, String> config) {
        this.config = config;
    }

    /**
     * After this, the next subscription for any key starts a new token request.
     */
    public static void clearTokens() {
        tokens.clear();
    }


    @Override
    public void call(Subscriber<? super String> subscriber) {
        String clientId = config.apply(CLIENT_ID);
        String scope = config.apply(SCOPE);

        String key = CharonUtils.join(clientId, scope);

        // cache() makes later subscribers replay the first result instead of repeating the call.
        tokens.computeIfAbsent(key, k -> performOauth(clientId, scope).cache())
              .onErrorResumeNext(err -> {
                  // A failed cached request is replaced, so later callers retry instead of
                  // replaying the error.
                  Observable<Tuple2<Long, String>> newToken = performOauth(clientId, scope).cache();
                  tokens.put(key, newToken);
                  return newToken;
              })
              .flatMap(token -> {
                  // T1 is an absolute time; with expires_in 3600 received at 1,000,000 ms, T1 is
                  // 4,600,000, and any subscription after that starts a new request.
                  if (token.getT1() < System.currentTimeMillis()) {
                      log.info("token expired on:{}", CharonUtils.formatDate(token.getT1()));


                      Observable<Tuple2<Long, String>> newToken = performOauth(clientId, scope).cache();
                      tokens.put(key, newToken);
                      return newToken;
                  }
                  return Observable.just(token);
              })
              .map(tuple -> tuple.getT2())
              .subscribe(subscriber);
    }


    /**
     * zipWith range(0, 2) numbers the errors 0 and 1. An authorization error at attempt 0 evicts
     * the token and emits a value, which resubscribes; at attempt 1 the error is passed on. Any
     * other error ends the stream at once.
     */
    public <T> Observable<T> controlToken(Observable<T> observable) {
        return observable.retryWhen(errors -> {
                               return errors.zipWith(Observable.range(0, 2), (error, attempt) -> Tuples.of(error, attempt))
                                            .flatMap(att -> {

                                                // isAssignableFrom also matches subclasses of
                                                // NotAuthorizedException.
                                                if (NotAuthorizedException.class.isAssignableFrom(att.getT1().getClass())) {
                                                    String clientId = config.apply(CLIENT_ID);
                                                    String scope = config.apply(SCOPE);

                                                    tokens.remove(CharonUtils.join(clientId,scope));
                                                    return att.getT2() < 1 ? Observable.just(null) : Observable.error(att.getT1());
                                                }

                                                return Observable.error(att.getT1());
                                            });
                           }
        );
    }

    /**
     * Builds a new client on each call, with timeout and retry settings from config, and always
     * asks for the client_credentials grant.
     */
    Observable<Tuple2<Long, String>> performOauth(String clientId, String scope) {
        OAuthClient authClient = Charon
          .from(OAuthClient.class)
          .config(ImmutableMap.of("timeout", config.apply(TIMEOUT),
                                  "retries", config.apply(RETRIES),
                                  "retriesInterval", config.apply(RETRIES_INTERVAL)))
          .url(config.apply(URL))
          .build();

        return authClient
          .token(clientId, config.apply(CLIENT_SECRET), scope, "client_credentials")
          .onErrorResumeNext(err -> {
              // Client errors are wrapped in OAuthExeption; other errors pass through unchanged.
              if (ClientException.class.isAssignableFrom(err.getClass())) {
                  return Observable.error(new OAuthExeption((ClientException) err));
              }
              return Observable.error(err);
          })
          .map(oauthResponse -> {
              // expires_in is in seconds and is scaled to millis; 300 received at time t gives t +
              // 300,000.
              long expiration = oauthResponse.getExpires_in() * 1000 + System.currentTimeMillis();

              if (log.isDebugEnabled())
                  log.debug("oauth expires on:{}", CharonUtils.formatDate(expiration));

              return Tuples.of(expiration, oauthResponse.getAccess_token());
          });
    }
}

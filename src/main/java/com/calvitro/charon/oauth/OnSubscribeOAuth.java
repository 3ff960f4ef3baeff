package com.calvitro.charon.oauth;

import com.google.common.collect.ImmutableMap;
import com.calvitro.charon.Charon;
import com.calvitro.charon.conf.PlaceholderLookup;
import com.calvitro.charon.utils.CharonUtils;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.Subscriber;

/**
 * Holds a single token per instance, with no separation by client id or scope.
 */
@Deprecated
public class OnSubscribeOAuth implements Observable.OnSubscribe<OAuthResponse> {
    private final static Logger log = LoggerFactory.getLogger(OnSubscribeOAuth.class);

    private final PlaceholderLookup config;
    /**
     * Long.MAX_VALUE keeps the expiry check from firing before the first response.
     */
    private final AtomicLong expires = new AtomicLong(Long.MAX_VALUE);
    /**
     * Starts true because the constructor already issues a request. It is cleared when a response
     * is mapped or the request fails.
     */
    private final AtomicBoolean processing = new AtomicBoolean(true);
    private volatile Observable<OAuthResponse> tokenRequest;



    public OnSubscribeOAuth(PlaceholderLookup methodConfig) {
        config = methodConfig;

        tokenRequest = performOauth().cache();
    }

    /**
     * Subscribers are chained onto the cached token request.
     *
     * Once the token has expired, the first caller to win the compare-and-set
     * recreates it; the others keep using the cached request.
     */
    @Override
    public void call(Subscriber<? super OAuthResponse> subscriber) {

        // The compare-and-set lets only one caller replace tokenRequest after expiry. Other callers
        // keep the old cached result.
        if (expires.get() < System.currentTimeMillis() && processing.compareAndSet(false, true)) {
            log.debug("token expired");
            tokenRequest = performOauth().cache();
        }

        tokenRequest.subscribe(subscriber::onNext, subscriber::onError, subscriber::onCompleted);
    }

    private Observable<OAuthResponse> performOauth() {
        String clientId = config.apply("${oauth.clientId}");
        String scope = config.apply("${oauth.scope}");

        OAuthClient authClient = Charon
          .from(OAuthClient.class)
          .config(ImmutableMap.of("timeout", config.apply("${oauth.timeout}"),
                                  "retries", config.apply("${oauth.retries}"),
                                  "retriesInterval", config.apply("${oauth.retriesInterval}")))
          .url(config.apply("${oauth.url}"))
          .build();

        return authClient
          .token(clientId, config.apply("${oauth.clientSecret}"), scope, "client_credentials")
          .map(response -> {
              long expiration = response.getExpires_in() * 1000 + System.currentTimeMillis();

              if (log.isDebugEnabled())
                log.debug("oauth expires on:{}", CharonUtils.formatDate(expiration));

              // A successful response sets the expiry and re-arms the refresh check.
              expires.set(expiration);
              processing.set(false);
              return response;
          })
          .doOnError(err -> {
              // A failed request counts as expired, so the next caller asks again.
              expires.set(0);
              processing.set(false);
          });
    }
}

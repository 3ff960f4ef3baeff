/*
 * Declares the token endpoint as an interface that Charon builds into a client. Calling it sends a
 * form POST to /token with the client credentials, scope and grant type, and yields the parsed
 * OAuthResponse as an Observable.
 */
package com.calvitro.charon.oauth;

import com.calvitro.charon.annotations.Control;

import javax.ws.rs.FormParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;

import rx.Observable;

/**
 * Oauth interface
 */
public interface OAuthClient {

    /**
     * The placeholders are resolved from the map that the builder's config receives.
     */
    @POST
    @Path("/token")
    @Control(
      timeout = "${timeout}",
      retries = "${retries}",
      retriesInterval = "${retriesInterval}")
    Observable<OAuthResponse> token(@FormParam(value = "client_id") String clientId,
                                       @FormParam(value = "client_secret") String clientSecret,
                                       @FormParam(value = "scope") String scope,
                                       @FormParam(value = "grant_type") String grantType);


}

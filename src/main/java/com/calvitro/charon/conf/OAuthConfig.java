/*
 * Read-only accessors for OAuth client id, secret, scope and URL.
 */
package com.calvitro.charon.conf;

public interface OAuthConfig {
    String getClientId();

    String getClientSecret();

    String getScope();

    String getUrl();
}

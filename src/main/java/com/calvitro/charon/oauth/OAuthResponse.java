package com.calvitro.charon.oauth;

/**
 * The token endpoint's JSON answer. Other fields of the answer are ignored.
 */
public class OAuthResponse {

    private String access_token;

    /**
     * Lifetime of the token in seconds.
     */
    private long expires_in;

    public String getAccess_token() {
        return access_token;
    }

    public long getExpires_in() {
        return expires_in;
    }
}

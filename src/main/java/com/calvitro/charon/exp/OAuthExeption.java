package com.calvitro.charon.exp;

/**
 * Client exception wrapper that exposes the wrapped exception as its cause.
 */
public class OAuthExeption extends ClientException{

    private final ClientException cause;

    public OAuthExeption(ClientException exp){
        // Keeps code and message but not the server message. getCause returns the wrapped
        // exception.
        super(exp.getCode(), exp.getMessage());
        this.cause = exp;
    }

    @Override
    public synchronized Throwable getCause() {
        return cause;
    }
}

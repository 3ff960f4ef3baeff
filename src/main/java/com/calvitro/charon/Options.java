/*
 * Holds client and proxy settings as one value; the constructor sets both, either may be replaced
 * later, and neither is checked for null.
 */
package com.calvitro.charon;

public class Options {
    ProxyOptions proxyOptions;

    ClientOptions clientOptions;

    public Options(ClientOptions clientOptions, ProxyOptions proxyOptions) {
        this.clientOptions = clientOptions;
        this.proxyOptions = proxyOptions;
    }

    public ProxyOptions getProxyOptions() {
        return proxyOptions;
    }

    public void setProxyOptions(ProxyOptions proxyOptions) {
        this.proxyOptions = proxyOptions;
    }

    public ClientOptions getClientOptions() {
        return clientOptions;
    }

    public void setClientOptions(ClientOptions clientOptions) {
        this.clientOptions = clientOptions;
    }

}

/*
 * Describes a proxy by type, socket address and optional credentials, filling in a default port by
 * type when none is given.
 */
package com.calvitro.charon;

import java.net.InetSocketAddress;

import org.apache.commons.lang3.StringUtils;

public class ProxyOptions {

    /**
     * A no-argument instance means no proxy.
     */
    private ProxyType proxyType=ProxyType.none;
    private InetSocketAddress host;
    private String username;
    private char[] password;

    public ProxyOptions() {
        proxyType = ProxyType.none;
    }

    /**
     * Default ports: http 80, https 443, socks4 and socks5 1080; none has no default and throws
     * UnsupportedOperationException.
     */
    public ProxyOptions(final ProxyType proxyType, String proxyHost) {
        this.proxyType = proxyType;
        switch (proxyType) {
            case http:
                host = new InetSocketAddress(proxyHost, 80);
                break;
            case https:
                host = new InetSocketAddress(proxyHost, 443);
                break;
            case socks4:
            case socks5:
                host = new InetSocketAddress(proxyHost, 1080);
                break;
            default:
                throw new UnsupportedOperationException("not allow proxy:" + proxyType.name());
        }

    }

    /**
     * Accepts any type, none included; InetSocketAddress throws IllegalArgumentException for a
     * port outside 0 to 65535.
     */
    public ProxyOptions(final ProxyType proxyType, String proxyHost, int port) {
        this.proxyType = proxyType;
        host = new InetSocketAddress(proxyHost, port);
    }

    /**
     * Delegates to the two-argument constructor, so it gets the same default ports and the same
     * rejection of none.
     */
    public ProxyOptions(final ProxyType proxyType, String proxyHost, String username, char[] password) {
        this(proxyType, proxyHost);
        this.username = username;
        this.password = password;
    }


    public ProxyOptions(final ProxyType proxyType, String proxyHost, int port, String username, char[] password) {
        this.proxyType = proxyType;
        host = new InetSocketAddress(proxyHost, port);
        this.username = username;
        this.password = password;
    }


    public ProxyType getProxyType() {
        return proxyType;
    }

    /**
     * Checks only for a non-empty username; the password may still be null.
     */
    public boolean hasCredentials() {
        return !StringUtils.isEmpty(username);
    }

    public String getUsername() {
        return username;
    }

    /**
     * Returns the stored array itself, so caller changes reach this object.
     */
    public char[] getPassword() {
        return password;
    }

    public InetSocketAddress getHost() {
        return host;
    }

    public enum ProxyType {
        none,
        http,
        https,
        socks4,
        socks5
    }
}

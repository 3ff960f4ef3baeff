/*
 * Reads JVM system properties directly, with keys used as given and no prefix added.
 */
package com.calvitro.charon.conf;

public class SystemPropertyResolver implements PropertyResolver {

    @Override
    public boolean contains(String key) {
        return System.getProperties().containsKey(key);
    }

    @Override
    public String lookup(String key) {
        return System.getProperty(key);
    }
}

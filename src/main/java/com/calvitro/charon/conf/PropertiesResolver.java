/*
 * Resolves keys against a Properties object set after construction, putting an optional prefix in
 * front through CharonUtils.join.
 */
package com.calvitro.charon.conf;

import com.calvitro.charon.utils.CharonUtils;

import java.util.Properties;

import javax.annotation.Nullable;

public class PropertiesResolver implements PropertyResolver {

    private final String prefix;
    /**
     * Must be set through setProperties before any call to contains or lookup, which otherwise
     * throw.
     */
    private Properties properties;

    public PropertiesResolver(@Nullable String prefix) {
        this.prefix = prefix;
    }

    @Override
    public boolean contains(String key) {
        // getProperty returns null for absent keys and for non-String values, so both count as
        // missing.
        return properties.getProperty(CharonUtils.join(prefix, key)) != null;
    }

    @Override
    public String lookup(String key) {
        return properties.getProperty(CharonUtils.join(prefix, key));
    }

    public void setProperties(Properties properties) {
        this.properties = properties;
    }
}

/*
 * Resolves keys against an injected Properties bean, placing the fixed prefix in front of each key
 * through CharonUtils.join.
 */
package com.calvitro.charon.conf;

import com.calvitro.charon.utils.CharonUtils;

import java.util.Properties;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public class HybrisCommonsResolver implements PropertyResolver {

    private final String prefix;

    /**
     * Filled by Spring autowiring from the bean qualified as applicationProperties, or through the
     * setter; it must be set before contains or lookup, which would otherwise throw.
     */
    @Autowired
    @Qualifier("applicationProperties")
    Properties applicationProperties;

    public HybrisCommonsResolver(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public boolean contains(String key) {
        // containsKey sees only entries stored directly in the table, while getProperty in lookup
        // also consults defaults.
        return applicationProperties.containsKey(CharonUtils.join(prefix, key));
    }

    @Override
    public String lookup(String key) {
        return applicationProperties.getProperty(CharonUtils.join(prefix, key));
    }

    public void setApplicationProperties(Properties applicationProperties) {
        this.applicationProperties = applicationProperties;
    }
}

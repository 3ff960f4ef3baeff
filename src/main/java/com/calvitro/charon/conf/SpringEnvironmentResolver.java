/*
 * Resolves prefixed keys from a Spring Environment, which Spring supplies through setEnvironment.
 */
package com.calvitro.charon.conf;

import com.calvitro.charon.utils.CharonUtils;

import org.springframework.context.EnvironmentAware;
import org.springframework.core.env.Environment;

public class SpringEnvironmentResolver implements PropertyResolver, EnvironmentAware {

    private final String prefix;
    /**
     * Null until Spring calls setEnvironment, so contains and lookup need that call first.
     */
    private Environment env;

    public SpringEnvironmentResolver(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public boolean contains(String key) {
        return env.containsProperty(CharonUtils.join(prefix, key));
    }

    @Override
    public String lookup(String key) {
        return env.getProperty(CharonUtils.join(prefix, key));
    }

    @Override
    public void setEnvironment(Environment environment) {
        this.env = environment;
    }
}

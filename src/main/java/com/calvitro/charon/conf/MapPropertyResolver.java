package com.calvitro.charon.conf;

import java.util.Map;

/**
 * Resolves keys from a map, taking each key as given, with no prefix.
 */
public class MapPropertyResolver implements PropertyResolver {

    private final Map<String, String> map;

    public MapPropertyResolver(Map<String, String> map) {
        this.map = map;
    }

    @Override
    public boolean contains(String key) {
        return map.containsKey(key);
    }

    @Override
    public String lookup(String key) {
        return map.get(key);
    }
}

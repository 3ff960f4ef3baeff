/*
 * Expands placeholders in configuration strings and resolves each placeholder key by trying
 * prefixed variants across a list of resolvers. apply hands the text to a StrSubstitutor whose
 * lookup calls back into this class; lookup walks candidate keys from most to least specific and
 * returns the first value any resolver contains. Prefixes are flattened into single segments once,
 * at construction.
 */
package com.calvitro.charon.conf;

import com.google.common.base.Preconditions;
import com.calvitro.charon.utils.CharonUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.StrLookup;
import org.apache.commons.lang3.text.StrMatcher;
import org.apache.commons.lang3.text.StrSubstitutor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lookup which will replace configuration placeholder
 */
public class PlaceholderLookup extends StrLookup<String> implements Function<String, String> {

    private static final Logger log = LoggerFactory.getLogger(PlaceholderLookup.class);

    private final StrSubstitutor substitutor;
    private final Iterable<PropertyResolver> propertyResolvers;
    private final String[] prefixes;
    private final boolean withMethodName;

    /**
     * Resolvers are asked in iteration order for each candidate, so an earlier resolver wins for
     * the same candidate key.
     */
    public PlaceholderLookup(Iterable<PropertyResolver> resolvers, boolean withMethodName, String... prefixes) {
        Preconditions.checkNotNull(prefixes);
        this.propertyResolvers = resolvers;
        this.withMethodName = withMethodName;
        // Empty prefixes are dropped and each one is split on dots, so "a.b" and "m" become the
        // segments a, b, m.
        this.prefixes = Arrays.stream(prefixes)
                .filter(StringUtils::isNotEmpty)
                .map(str -> StringUtils.split(str, '.'))
                .flatMap(Arrays::stream)
                .toArray(String[]::new);
        // The substitutor calls back into lookup for each placeholder it finds.
        this.substitutor = new StrSubstitutor(this);
        // With ":" as the value delimiter, a placeholder such as ${key:fallback} yields fallback
        // when lookup returns null.
        this.substitutor.setValueDelimiterMatcher(StrMatcher.stringMatcher(":"));
    }

    public PlaceholderLookup(PropertyResolver resolver, boolean withMethodName, String... prefixes) {
        this(Collections.singletonList(resolver), withMethodName, prefixes);
    }

    @Override
    public String apply(String value) {
        return substitutor.replace(value);
    }

    @Override
    public String lookup(String key) {
        // try the longest prefix first, shortening it down to the bare key
        for (int i = prefixes.length; i >= 0; i--) {
            // For segments a, b, m this joins a.b.m, a.b, a, then no segments, each combined with
            // the key.
            String prefix = CharonUtils.join(Arrays.copyOfRange(prefixes, 0, i));
            String candidate = CharonUtils.join(prefix, key);
            for (PropertyResolver resolver : propertyResolvers) {
                if (resolver.contains(candidate)) {
                    return resolver.lookup(candidate);
                }
            }
        }
        // then drop leading prefix segments, leaving out the trailing method name when present
        for (int i = 0; i < prefixes.length; i++) {
            // When withMethodName is set the last segment is cut off; for a, b, m this yields a.b,
            // b and finally an empty range, so the method name is never joined without its leading
            // segments.
            String prefix = CharonUtils.join(Arrays.copyOfRange(prefixes, i, withMethodName ? prefixes.length - 1 : prefixes.length));
            String candidate = CharonUtils.join(prefix, key);
            for (PropertyResolver resolver : propertyResolvers) {
                if (resolver.contains(candidate)) {
                    return resolver.lookup(candidate);
                }
            }
        }
        // Returning null lets the substitutor fall back to a placeholder default or keep the
        // placeholder text.
        log.debug("{} not found in config", key);
        return null;
    }
}

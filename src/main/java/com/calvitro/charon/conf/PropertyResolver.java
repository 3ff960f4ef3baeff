/*
 * Key presence test plus value lookup, used by every configuration source.
 */
package com.calvitro.charon.conf;

public interface PropertyResolver
{
    boolean contains(String key);

    String lookup(String key);
}

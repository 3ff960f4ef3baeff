/*
 * Chains two resolvers so that the left one wins: a key counts as present if either side has it,
 * and its value comes from the left side whenever the left contains it. Nesting instances builds
 * longer priority chains.
 */
package com.calvitro.charon.conf;

import com.google.common.base.Preconditions;

import javax.validation.constraints.NotNull;

public class CombinePropertyResolver implements PropertyResolver {

    private final PropertyResolver left;
    private final PropertyResolver right;

    public CombinePropertyResolver(@NotNull PropertyResolver left, @NotNull PropertyResolver right) {
        // Both sides are required; a null fails here with a NullPointerException instead of on the
        // first lookup.
        Preconditions.checkNotNull(left);
        Preconditions.checkNotNull(right);
        this.left = left;
        this.right = right;
    }

    @Override
    public boolean contains(String key) {
        return left.contains(key) || right.contains(key);
    }

    @Override
    public String lookup(String key) {
        // When left lacks the key, right is asked even if it lacks it too, so the result is
        // whatever right returns then.
        return left.contains(key) ? left.lookup(key) : right.lookup(key);
    }
}

package com.calvitro.charon.utils;

import com.google.common.base.Throwables;

public interface SupplierExp<T> {

    T get() throws Exception;

    /**
     * Calls a throwing supplier and returns its value. Runtime exceptions pass through unchanged,
     * and checked ones are rethrown wrapped by Throwables.propagate.
     */
    static <T> T silent(SupplierExp<T> supplier) {
        try {
            return supplier.get();
        } catch (Exception e) {
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            } else {
                Throwables.propagate(e);
                // Never reached, because propagate always throws. It only satisfies the required
                // return.
                return null;
            }
        }
    }
}

package com.calvitro.charon.utils;

public interface SupplierExp<T> {

    T get() throws Exception;

    /**
     * Calls a throwing supplier and returns its value. Runtime exceptions pass through unchanged,
     * and checked ones are rethrown wrapped, as in FunctionExp.silentFunction.
     */
    static <T> T silent(SupplierExp<T> supplier) {
        return FunctionExp.<SupplierExp<T>, T>silentFunction(SupplierExp::get).apply(supplier);
    }
}

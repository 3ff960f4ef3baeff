package com.calvitro.charon.encdec;

import java.lang.reflect.AnnotatedElement;

/**
 * Simple implementation of {@link com.calvitro.charon.encdec.EncodeRequest}
 */
public class EncodeRequestImpl implements EncodeRequest {

    /**
     * Both arrays are stored as given. values and parameters are paired by index, and callers
     * index values by the parameters' range, so values must be at least as long as parameters.
     */
    final Object[] values;

    final AnnotatedElement[] parameters;

    /**
     * Instantiate with values and annotated elements for these values
     * @param values the values
     * @param parameters Java reflection reference as an array of {@link java.lang.reflect.AnnotatedElement}
     */
    public EncodeRequestImpl(Object[] values, AnnotatedElement[] parameters) {
        this.values = values;
        this.parameters = parameters;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object[] values() {
        return values;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AnnotatedElement[] parameters() {
        return parameters;
    }
}

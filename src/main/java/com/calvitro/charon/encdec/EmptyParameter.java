package com.calvitro.charon.encdec;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;

/**
 * A parameter with no annotations at all, so that an encoder takes the value paired with it as
 * the one body argument.
 */
class EmptyParameter implements AnnotatedElement {

    @Override
    public <T extends Annotation> T getAnnotation(Class<T> annotationClass) {
        return null;
    }

    @Override
    public Annotation[] getAnnotations() {
        return new Annotation[0];
    }

    @Override
    public Annotation[] getDeclaredAnnotations() {
        return new Annotation[0];
    }
}

package com.fyber.mediation.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Names a network config annotation type in com.fyber.mediation.configs, or one of its members.
 */
@Target({ElementType.ANNOTATION_TYPE, ElementType.METHOD})
public @interface ConfigKey {
    String name();
}

package com.fyber.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks a public static method returning Map<String, Object> whose result is the runtime config
 * of the network named by value.
 */
@Target(ElementType.METHOD)
public @interface MediationRuntimeConfigs {
    String value();
}

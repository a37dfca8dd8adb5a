package com.fyber.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks the app class that uses the ad SDK. Its presence makes MediationAnnotationProcessor write
 * MediationAdapterStarter.
 */
@Target(ElementType.TYPE)
public @interface FyberSDK {
}

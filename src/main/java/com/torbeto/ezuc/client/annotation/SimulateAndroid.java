/*
 * Type-level annotation that requires an androidClassName string; default retention keeps it out
 * of runtime reflection.
 */
package com.torbeto.ezuc.client.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
public @interface SimulateAndroid {
	
	String androidClassName();

}

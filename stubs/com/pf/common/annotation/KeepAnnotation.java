/* Stand-in for the maker's common library: com.pf.common.annotation.KeepAnnotation, marks code that
 * reflection (Gson, JavaScript bridges) reaches, so shrinkers keep it. */
package com.pf.common.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.CLASS)
@Target({ElementType.TYPE, ElementType.FIELD, ElementType.METHOD, ElementType.CONSTRUCTOR})
public @interface KeepAnnotation {
}

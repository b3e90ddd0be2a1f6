// Stand-in for the host's annotation ParameterDsl, written from its callers.
package org.mule.runtime.extension.api.annotation.dsl.xml;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ParameterDsl
{
    boolean allowReferences() default true;
}

// Stand-in for the host's annotation TypeDsl, written from its callers.
package org.mule.runtime.extension.api.annotation.dsl.xml;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface TypeDsl
{
    boolean allowTopLevelDefinition() default false;
}

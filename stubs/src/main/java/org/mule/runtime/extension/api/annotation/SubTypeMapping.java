// Stand-in for the host's annotation SubTypeMapping, written from its callers.
package org.mule.runtime.extension.api.annotation;

import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
@Repeatable(SubTypesMapping.class)
public @interface SubTypeMapping
{
    Class<?> baseType();

    Class<?>[] subTypes();
}

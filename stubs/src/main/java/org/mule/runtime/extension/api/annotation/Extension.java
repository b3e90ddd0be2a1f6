// Stand-in for the host's annotation Extension, written from its callers.
package org.mule.runtime.extension.api.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Extension
{
    String name();

    org.mule.runtime.api.meta.Category category() default org.mule.runtime.api.meta.Category.COMMUNITY;
}

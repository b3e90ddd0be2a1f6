// Stand-in for the host's annotation Operations, written from its callers.
package org.mule.runtime.extension.api.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Operations
{
    Class<?>[] value();
}

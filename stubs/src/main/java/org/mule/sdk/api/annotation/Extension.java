// Stand-in for the host's annotation Extension, written from its callers.
package org.mule.sdk.api.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Extension
{
    String name();
}

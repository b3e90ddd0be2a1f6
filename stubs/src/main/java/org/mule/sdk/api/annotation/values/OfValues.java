// Stand-in for the host's annotation OfValues, written from its callers.
package org.mule.sdk.api.annotation.values;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface OfValues
{
    Class<? extends org.mule.sdk.api.values.ValueProvider> value();
}

// Stand-in for the host's annotation ChainInputResolver, written from its callers.
package org.mule.sdk.api.annotation.metadata;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ChainInputResolver
{
    Class<?> value();
}

// Stand-in for the host's annotation ErrorTypes, written from its callers.
package org.mule.runtime.extension.api.annotation.error;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ErrorTypes
{
    Class<? extends org.mule.runtime.extension.api.error.ErrorTypeDefinition> value();
}

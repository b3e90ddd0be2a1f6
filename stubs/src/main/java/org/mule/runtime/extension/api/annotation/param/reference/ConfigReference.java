// Stand-in for the host's annotation ConfigReference, written from its callers.
package org.mule.runtime.extension.api.annotation.param.reference;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ConfigReference
{
    String namespace();

    String name();
}

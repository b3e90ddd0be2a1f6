// Stand-in for the host's annotation ObjectStoreReference, written from its callers.
package org.mule.runtime.extension.api.annotation.param.reference;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ObjectStoreReference
{
}

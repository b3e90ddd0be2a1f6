// Stand-in for the host's annotation RefName, written from its callers.
package org.mule.runtime.extension.api.annotation.param;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface RefName
{
}

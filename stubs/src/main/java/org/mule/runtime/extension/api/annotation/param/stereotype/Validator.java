// Stand-in for the host's annotation Validator, written from its callers.
package org.mule.runtime.extension.api.annotation.param.stereotype;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Validator
{
}

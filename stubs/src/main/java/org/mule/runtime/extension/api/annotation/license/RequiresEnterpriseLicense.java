// Stand-in for the host's annotation RequiresEnterpriseLicense, written from its callers.
package org.mule.runtime.extension.api.annotation.license;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface RequiresEnterpriseLicense
{
    boolean allowEvaluationLicense() default false;
}

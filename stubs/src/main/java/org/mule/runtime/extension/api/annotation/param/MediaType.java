// Stand-in for the host's annotation MediaType, written from its callers.
package org.mule.runtime.extension.api.annotation.param;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface MediaType
{
    String APPLICATION_XML = "application/xml";

    String value();

    boolean strict() default true;
}

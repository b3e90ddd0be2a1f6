// Stand-in for the host's annotation Placement, written from its callers.
package org.mule.runtime.extension.api.annotation.param.display;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Placement
{
    int order() default 0;

    String tab() default "";
}

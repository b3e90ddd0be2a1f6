// Stand-in for the host's annotation Path, written from its callers.
package org.mule.runtime.extension.api.annotation.param.display;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Path
{
    org.mule.runtime.api.meta.model.display.PathModel.Type type() default org.mule.runtime.api.meta.model.display.PathModel.Type.ANY;

    org.mule.runtime.api.meta.model.display.PathModel.Location location() default org.mule.runtime.api.meta.model.display.PathModel.Location.ANY;
}

// Stand-in for the host's container of repeated SubTypeMapping annotations.
package org.mule.runtime.extension.api.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface SubTypesMapping
{
    SubTypeMapping[] value();
}

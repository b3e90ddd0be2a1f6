// Stand-in for the host's annotation ExecutionOccurrence, written from its callers.
package org.mule.sdk.api.annotation.route;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ExecutionOccurrence
{
    ChainExecutionOccurrence value();
}

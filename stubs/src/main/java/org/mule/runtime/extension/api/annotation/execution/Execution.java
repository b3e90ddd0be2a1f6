// Stand-in for the host's annotation Execution, written from its callers.
package org.mule.runtime.extension.api.annotation.execution;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Execution
{
    org.mule.runtime.api.meta.model.operation.ExecutionType value();
}

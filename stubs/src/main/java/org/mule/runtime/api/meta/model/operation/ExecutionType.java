// Stand-in for the host's ExecutionType enum.
package org.mule.runtime.api.meta.model.operation;

public enum ExecutionType
{
    BLOCKING, CPU_LITE, CPU_INTENSIVE
}

// Stand-in for the host's ExpressionSupport enum.
package org.mule.runtime.api.meta;

public enum ExpressionSupport
{
    SUPPORTED, NOT_SUPPORTED, REQUIRED
}

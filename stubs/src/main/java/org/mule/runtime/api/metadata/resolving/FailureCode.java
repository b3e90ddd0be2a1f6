// Stand-in for the host's FailureCode enum.
package org.mule.runtime.api.metadata.resolving;

public enum FailureCode
{
    UNKNOWN
}

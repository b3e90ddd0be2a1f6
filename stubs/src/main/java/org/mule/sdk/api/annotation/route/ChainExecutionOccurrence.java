// Stand-in for the host's ChainExecutionOccurrence enum.
package org.mule.sdk.api.annotation.route;

public enum ChainExecutionOccurrence
{
    ONCE, MULTIPLE_OR_NONE
}

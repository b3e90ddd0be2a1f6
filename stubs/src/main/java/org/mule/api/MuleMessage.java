// Stand-in for the message of the host's older API.
package org.mule.api;

public interface MuleMessage
{
    Object getPayload();
}

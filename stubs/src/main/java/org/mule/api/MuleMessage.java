// Stand-in for the host's (Mule 3) message.
package org.mule.api;

public interface MuleMessage
{
    Object getPayload();
}

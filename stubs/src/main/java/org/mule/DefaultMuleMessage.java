// Stand-in for the message implementation of the host's older API.
package org.mule;

import org.mule.api.MuleContext;
import org.mule.api.MuleMessage;

public class DefaultMuleMessage implements MuleMessage
{
    private final Object payload;

    public DefaultMuleMessage(Object payload, MuleContext muleContext)
    {
        this.payload = payload;
    }

    @Override
    public Object getPayload()
    {
        return payload;
    }
}

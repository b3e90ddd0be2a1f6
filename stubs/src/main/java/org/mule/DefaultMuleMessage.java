// Stand-in for the host's (Mule 3) message implementation.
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

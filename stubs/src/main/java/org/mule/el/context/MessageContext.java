// Stand-in for the "message" variable of the expression language of the host's older API.
package org.mule.el.context;

import org.mule.api.MuleMessage;

public class MessageContext
{
    private final MuleMessage message;

    public MessageContext(MuleMessage message)
    {
        this.message = message;
    }

    public Object getPayload()
    {
        return message.getPayload();
    }
}

// Stand-in for the host's (Mule 3) "message" variable of the expression language.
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

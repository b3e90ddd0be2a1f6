// Stand-in for the host's (Mule 3) MuleContextAware.
package org.mule.api.context;

import org.mule.api.MuleContext;

public interface MuleContextAware
{
    void setMuleContext(MuleContext context);
}

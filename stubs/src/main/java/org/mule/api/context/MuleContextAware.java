// Stand-in for the MuleContextAware of the host's older API.
package org.mule.api.context;

import org.mule.api.MuleContext;

public interface MuleContextAware
{
    void setMuleContext(MuleContext context);
}

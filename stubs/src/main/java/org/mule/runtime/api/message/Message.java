// Stand-in for the host's Message: payload and attributes.
package org.mule.runtime.api.message;

import org.mule.runtime.api.metadata.TypedValue;

public interface Message
{
    TypedValue<Object> getPayload();

    TypedValue<Object> getAttributes();
}

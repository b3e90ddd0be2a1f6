// Stand-in for the host's StreamingHelper.
package org.mule.sdk.api.runtime.streaming;

public interface StreamingHelper
{
    Object resolveCursorProvider(Object value);
}

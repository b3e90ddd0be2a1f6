// Stand-in for the host's scope output metadata context.
package org.mule.sdk.api.metadata;

import java.util.function.Supplier;

import org.mule.metadata.message.api.MessageMetadataType;

public interface ScopeOutputMetadataContext
{
    Supplier<MessageMetadataType> getInnerChainOutputMessageType();
}

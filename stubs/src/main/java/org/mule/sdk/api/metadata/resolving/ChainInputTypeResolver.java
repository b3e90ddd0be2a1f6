// Stand-in for the host's ChainInputTypeResolver.
package org.mule.sdk.api.metadata.resolving;

import org.mule.metadata.message.api.MessageMetadataType;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.metadata.MetadataResolvingException;
import org.mule.sdk.api.metadata.ChainInputMetadataContext;

public interface ChainInputTypeResolver
{
    MessageMetadataType getChainInputMetadataType(ChainInputMetadataContext context)
        throws MetadataResolvingException, ConnectionException;

    String getCategoryName();

    String getResolverName();
}

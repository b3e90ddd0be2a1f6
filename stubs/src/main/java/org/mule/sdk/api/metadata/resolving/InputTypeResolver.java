// Stand-in for the host's InputTypeResolver.
package org.mule.sdk.api.metadata.resolving;

import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.metadata.MetadataResolvingException;
import org.mule.sdk.api.metadata.MetadataContext;

public interface InputTypeResolver<T>
{
    MetadataType getInputMetadata(MetadataContext context, T key) throws MetadataResolvingException, ConnectionException;

    String getCategoryName();

    String getResolverName();
}

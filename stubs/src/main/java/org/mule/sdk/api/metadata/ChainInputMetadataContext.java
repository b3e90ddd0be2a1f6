// Stand-in for the host's chain input metadata context.
package org.mule.sdk.api.metadata;

import org.mule.metadata.api.model.MetadataType;

public interface ChainInputMetadataContext
{
    MetadataType getParameterResolvedType(String parameterName);
}

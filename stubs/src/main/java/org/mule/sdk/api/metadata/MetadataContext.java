// Stand-in for the host's metadata resolution context.
package org.mule.sdk.api.metadata;

import java.util.Optional;

import org.mule.metadata.api.builder.BaseTypeBuilder;

public interface MetadataContext
{
    BaseTypeBuilder getTypeBuilder();

    Optional<ScopeOutputMetadataContext> getScopeOutputMetadataContext();
}

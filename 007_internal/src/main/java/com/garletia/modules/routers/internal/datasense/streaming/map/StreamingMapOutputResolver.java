package com.garletia.modules.routers.internal.datasense.streaming.map;

import static com.garletia.modules.routers.internal.datasense.ResolverCategories.STREAMING_MAP_RESOLVER_CATEGORY;

import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.metadata.MetadataResolvingException;
import org.mule.runtime.api.metadata.resolving.FailureCode;
import org.mule.sdk.api.metadata.MetadataContext;
import org.mule.sdk.api.metadata.ScopeOutputMetadataContext;
import org.mule.sdk.api.metadata.resolving.OutputTypeResolver;

/**
 * {@link org.mule.sdk.api.metadata.resolving.OutputTypeResolver} implementation for the output type of the {@link StreamingMapOperation#streamingMap(TypedValue, Chain, StreamingHelper, CompletionCallback, FlowListener)} operation.
 *
 * Returns an {@link ArrayType} of objects like the one returned by {@link ScopeOutputMetadataContext#getInnerChainOutputMessageType()}
 */
public class StreamingMapOutputResolver implements OutputTypeResolver<Void> {

  @Override
  public MetadataType getOutputType(MetadataContext metadataContext, Void aVoid) throws MetadataResolvingException {
    // Resolves only inside a scope context. The output is an array of the inner chain's output
    // message type, with one element per successfully processed item.
    return metadataContext
        .getScopeOutputMetadataContext()
        .map(ctx -> metadataContext.getTypeBuilder()
            .arrayType()
            .of(ctx.getInnerChainOutputMessageType().get())
            .build())
        .orElseThrow(() -> new MetadataResolvingException("Could not determine inner chains output type", FailureCode.UNKNOWN));
  }

  @Override
  public String getCategoryName() {
    return STREAMING_MAP_RESOLVER_CATEGORY;
  }
}

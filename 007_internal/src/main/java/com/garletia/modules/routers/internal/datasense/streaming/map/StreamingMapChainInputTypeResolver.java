package com.garletia.modules.routers.internal.datasense.streaming.map;

import static com.garletia.modules.routers.internal.datasense.ResolverCategories.STREAMING_MAP_RESOLVER_CATEGORY;

import org.mule.metadata.api.model.ArrayType;
import org.mule.metadata.api.model.MetadataType;
import org.mule.metadata.message.api.MessageMetadataType;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.metadata.MetadataResolvingException;
import org.mule.runtime.api.metadata.resolving.FailureCode;
import org.mule.sdk.api.metadata.ChainInputMetadataContext;
import org.mule.sdk.api.metadata.resolving.ChainInputTypeResolver;

/**
 * {@link org.mule.sdk.api.metadata.resolving.ChainInputTypeResolver} implementation for {@link StreamingMapOperation#streamingMap(TypedValue, Chain, StreamingHelper, CompletionCallback, FlowListener)}
 *
 * Expects the 'collection' parameter to resolve to a {@link org.mule.metadata.api.model.ArrayType}.
 * Each output item in that array will be fed one by one to the router's inner chain via the chain's payload.
 *
 * Returns the value of {@link org.mule.metadata.api.model.ArrayType#getType()}.
 */
public class StreamingMapChainInputTypeResolver implements ChainInputTypeResolver {

  @Override
  public MessageMetadataType getChainInputMetadataType(ChainInputMetadataContext chainInputMetadataContext)
      throws MetadataResolvingException, ConnectionException {
    // Uses the type already resolved for the 'collection' parameter. The collection input resolver
    // declares that parameter as an array of Any.
    MetadataType collectionType = chainInputMetadataContext.getParameterResolvedType("collection");

    // Only an array gives a per-item payload. Its element type becomes the inner chain's payload
    // type, so an array of strings gives a string payload.
    if (collectionType instanceof ArrayType) {
      return MessageMetadataType.builder().payload(((ArrayType) collectionType).getType()).build();
    }

    // Any other resolved type fails metadata resolution instead of guessing a payload type.
    throw new MetadataResolvingException(
                                         String.format("Parameter 'collection' was expected to resolve to an ArrayType but got '%s' instead",
                                                       collectionType.getClass().getSimpleName()),
                                         FailureCode.UNKNOWN);
  }

  @Override
  public String getCategoryName() {
    return STREAMING_MAP_RESOLVER_CATEGORY;
  }

  @Override
  public String getResolverName() {
    // The name comes from the class, so renaming the class changes this resolver's identifier.
    return this.getClass().getSimpleName();
  }
}

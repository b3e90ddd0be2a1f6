package com.garletia.modules.routers.internal.datasense.streaming.map;

import static com.garletia.modules.routers.internal.datasense.ResolverCategories.STREAMING_MAP_RESOLVER_CATEGORY;

import org.mule.metadata.api.model.AnyType;
import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.metadata.MetadataResolvingException;
import org.mule.sdk.api.metadata.MetadataContext;
import org.mule.sdk.api.metadata.resolving.InputTypeResolver;

/**
 * {@link org.mule.sdk.api.metadata.resolving.InputTypeResolver} implementation for the 'collection' parameter of the {@link StreamingMapOperation#streamingMap(TypedValue, Chain, StreamingHelper, CompletionCallback, FlowListener)} operation.
 * <p>
 * The 'collection' parameter is expected to evaluate to an array of items.
 * Each item in the array will be fed one by one to the router's inner chain via the chain's payload.
 */
public class StreamingMapCollectionInputResolver implements InputTypeResolver<String> {

  @Override
  public String getResolverName() {
    return this.getClass().getSimpleName();
  }

  @Override
  public String getCategoryName() {
    // Must match the category of the other streaming map resolvers.
    return STREAMING_MAP_RESOLVER_CATEGORY;
  }

  /**
   * The key is not used. The parameter is always declared as an array of Any, so any element type
   * is accepted at design time.
   */
  @Override
  public MetadataType getInputMetadata(MetadataContext ctx, String key) throws MetadataResolvingException, ConnectionException {
    AnyType any = ctx.getTypeBuilder().anyType().build();
    return ctx
        .getTypeBuilder()
        .arrayType()
        .of(any)
        .build();
  }
}

/*
 * Tells the Mule metadata system that a custom tool route's chain receives a payload of any Java
 * type, filed under the AgentsBroker category.
 */
package com.garletia.modules.agent.broker.internal.datasense;

import org.mule.metadata.api.builder.BaseTypeBuilder;
import org.mule.metadata.api.model.MetadataFormat;
import org.mule.metadata.message.api.MessageMetadataType;
import org.mule.sdk.api.metadata.ChainInputMetadataContext;
import org.mule.sdk.api.metadata.resolving.ChainInputTypeResolver;

/**
 * A custom tool's route receives the ToolRequest, a Java object, as its payload.
 */
public class ToolInputResolver implements ChainInputTypeResolver {

  @Override
  public MessageMetadataType getChainInputMetadataType(ChainInputMetadataContext context) {
    // Any type is used because the payload is a ToolRequest object, so no field structure is
    // offered to the route.
    return MessageMetadataType.builder().payload(BaseTypeBuilder.create(MetadataFormat.JAVA).anyType().build()).build();
  }

  @Override
  public String getCategoryName() {
    return "AgentsBroker";
  }

  @Override
  public String getResolverName() {
    return getClass().getSimpleName();
  }
}

/*
 * This is the shared parent of the outbound configurations and holds the list of message parts to
 * process; subclasses inherit the parameter and read it through getWssParts.
 */
package com.garletia.modules.wss.api.outbound;

import java.util.List;

import org.mule.runtime.api.meta.ExpressionSupport;
import org.mule.runtime.extension.api.annotation.Expression;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Summary;

/**
 * Base configuration for outgoing WSS configuration.
 *
 */
public abstract class BaseOutboundConfig {

  @Parameter
  @Optional
  @DisplayName("Parts")
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @Summary("Lists of parts to be encrypted. If any part is specified the SOAP Body will be encrypted.")
  private List<MessagePart> wssParts;

  /**
   * Returns the field as it is held, with no copy or default applied, so a caller gets the
   * injected list itself, or null if none was set.
   */
  public List<MessagePart> getWssParts() {
    return wssParts;
  }

}

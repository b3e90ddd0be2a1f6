package com.garletia.modules.wss.api.outgoing;

import com.garletia.modules.wss.internal.error.WssApplyException;

import org.apache.wss4j.dom.message.WSSecHeader;
import org.w3c.dom.Document;

/**
 * Interface for outgoing WSS configuration.
 *
 */
public interface OutgoingWss {

  /**
   * Applies the proper configuration to the provided {@link Document} (envelope), using the provided correlationId for
   * retrieving already existing resources, for instance, the public key received in a public key signing request, if
   * needed, or the provided {@link WSSecHeader}.
   *
   * @param correlationId an ID which can be used to obtain existing resources.
   * @param envelope the {@link Document} to be used for applying the provided configuration.
   * @param securityHeader the {@link WSSecHeader} to use.
   * @throws WssApplyException if the configuration could not be applied.
   */
  void apply(String correlationId, Document envelope, WSSecHeader securityHeader) throws WssApplyException;

}

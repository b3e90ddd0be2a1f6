package com.garletia.modules.wss.api.outgoing;

import com.garletia.modules.wss.api.MessagePart;
import com.garletia.modules.wss.api.store.KeyStoreConfiguration;
import com.garletia.modules.wss.internal.error.WssException;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.wss4j.common.WSEncryptionPart;
import org.apache.wss4j.common.crypto.Crypto;
import org.apache.wss4j.common.crypto.Merlin;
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
abstract class BaseOutgoingConfig {

  @Parameter
  @Optional
  @DisplayName("Parts")
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @Summary("Lists of parts to be encrypted. If any part is specified the SOAP Body will be encrypted.")
  private List<MessagePart> wssParts;

  protected List<WSEncryptionPart> createWSParts() {
    if (wssParts == null) {
      return new ArrayList<>();
    }
    return wssParts.stream()
        .map(part -> new WSEncryptionPart(part.getLocalname(), part.getNamespace(), part.getEncode().toString()))
        .collect(Collectors.toList());
  }

  protected Crypto getCrypto(KeyStoreConfiguration keyStoreConfiguration) {
    try {
      return new Merlin(keyStoreConfiguration.getWssProperties(), this.getClass().getClassLoader(), null);
    } catch (Exception e) {
      throw new WssException("Could not create crypto for keystore: " + keyStoreConfiguration.getPath(), e);
    }
  }

}

package com.garletia.modules.wss.api.outgoing;

import com.garletia.modules.wss.api.constants.SignatureAlgorithmConstants;
import com.garletia.modules.wss.api.constants.SignatureC14nAlgorithmConstants;
import com.garletia.modules.wss.api.constants.SignatureDigestAlgorithmConstants;
import com.garletia.modules.wss.api.constants.SignatureKeyIdentifierConstants;
import com.garletia.modules.wss.api.store.KeyStoreConfiguration;
import com.garletia.modules.wss.internal.error.WssApplyException;
import com.garletia.modules.wss.internal.error.WssSecurityException;

import java.util.List;

import org.apache.wss4j.common.WSEncryptionPart;
import org.apache.wss4j.dom.message.WSSecHeader;
import org.apache.wss4j.dom.message.WSSecSignature;
import org.mule.runtime.api.meta.ExpressionSupport;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.Expression;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.w3c.dom.Document;

/**
 * Config for element signature of outgoing SOAP messages.
 *
 */
public class SignatureConfig extends BaseOutgoingConfig implements OutgoingWss {

  @Parameter
  @Optional(defaultValue = "ISSUER_SERIAL")
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @Summary("The key identifier type to use for signature.")
  private SignatureKeyIdentifierConstants keyIdentifier;

  @Parameter
  @Optional
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @Summary("The signature algorithm to use. The default is set by the data in the certificate.")
  private SignatureAlgorithmConstants algorithm;

  @Parameter
  @Optional(defaultValue = "SHA1")
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @Summary("The signature digest algorithm to use.")
  private SignatureDigestAlgorithmConstants digestAlgorithm;

  @Parameter
  @Optional(defaultValue = "ExclusiveXMLCanonicalization_1_0")
  @DisplayName("Signature c14n algorithm")
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @Summary("Defines which signature c14n (canonicalization) algorithm to use.")
  private SignatureC14nAlgorithmConstants c14nAlgorithm;

  @Parameter
  @DisplayName("KeyStore Configuration")
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @Alias("keystore-config")
  private KeyStoreConfiguration keyStoreConfiguration;

  @Override
  public void apply(String correlationId, Document envelope, WSSecHeader header) throws WssApplyException {
    try {
      WSSecSignature wssSign = new WSSecSignature(header);
      wssSign.setUserInfo(keyStoreConfiguration.getAlias(), keyStoreConfiguration.getKeyPassword());
      if (keyIdentifier != null) {
        wssSign.setKeyIdentifierType(keyIdentifier.getNumVal());
      }
      if (algorithm != null) {
        wssSign.setSignatureAlgorithm(algorithm.toString());
      }
      if (c14nAlgorithm != null) {
        wssSign.setSigCanonicalization(c14nAlgorithm.toString());
      }
      if (digestAlgorithm != null) {
        wssSign.setDigestAlgo(digestAlgorithm.toString());
      }

      List<WSEncryptionPart> wsParts = createWSParts();
      if (!wsParts.isEmpty()) {
        wssSign.getParts().addAll(wsParts);
      }

      wssSign.build(getCrypto(keyStoreConfiguration));
    } catch (Exception e) {
      throw new WssSecurityException("Could not sign Envelope: " + e.getMessage(), e);
    }
  }

}

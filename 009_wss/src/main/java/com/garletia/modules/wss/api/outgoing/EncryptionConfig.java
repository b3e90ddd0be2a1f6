package com.garletia.modules.wss.api.outgoing;

import com.garletia.modules.wss.api.constants.EncryptionDigestAlgorithmConstants;
import com.garletia.modules.wss.api.constants.EncryptionKeyIdentifierConstants;
import com.garletia.modules.wss.api.constants.EncryptionKeyTransportAlgorithmConstants;
import com.garletia.modules.wss.api.constants.EncryptionSymAlgorithmConstants;
import com.garletia.modules.wss.api.store.KeyStoreConfiguration;
import com.garletia.modules.wss.internal.error.WssApplyException;

import java.security.cert.X509Certificate;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.wss4j.common.WSEncryptionPart;
import org.apache.wss4j.dom.message.WSSecEncrypt;
import org.apache.wss4j.dom.message.WSSecHeader;
import org.apache.xml.security.Init;
import org.mule.runtime.api.meta.ExpressionSupport;
import org.mule.runtime.api.store.ObjectStore;
import org.mule.runtime.api.store.ObjectStoreException;
import org.mule.runtime.api.store.ObjectStoreManager;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.Expression;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.w3c.dom.Document;

/**
 * Config for outgoing encryption.
 *
 */
public class EncryptionConfig extends BaseOutgoingConfig implements OutgoingWss {

  @Parameter
  @Optional(defaultValue = "ISSUER_SERIAL")
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @Summary("The key identifier type to use for encryption.")
  private EncryptionKeyIdentifierConstants encryptionKeyIdentifier;

  @Parameter
  @Optional(defaultValue = "AES_128")
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @Summary("The symmetric encryption algorithm to use.")
  private EncryptionSymAlgorithmConstants encryptionSymAlgorithm;

  @Parameter
  @Optional(defaultValue = "KEYTRANSPORT_RSAOAEP")
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @Summary("The algorithm to use to encrypt the generated symmetric key.")
  private EncryptionKeyTransportAlgorithmConstants encryptionKeyTransportAlgorithm;

  @Parameter
  @Optional(defaultValue = "SHA1")
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @Summary("The encryption digest algorithm to use with the key transport algorithm.")
  private EncryptionDigestAlgorithmConstants encryptionDigestAlgorithm;

  @Parameter
  @Optional
  @DisplayName("KeyStore Configuration")
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @Alias("keystore-config")
  private KeyStoreConfiguration keyStoreConfiguration;

  @Inject
  @Named("_muleObjectStoreManager")
  private ObjectStoreManager runtimeObjectStoreManager;

  @Override
  public void apply(String correlationId, Document envelope, WSSecHeader securityHeader) throws WssApplyException {
    try {
      Init.init();

      WSSecEncrypt wsEncrypt = new WSSecEncrypt(securityHeader);
      if (keyStoreConfiguration == null) {
        // use the Signing Request certificate
        X509Certificate signReqCertificate = getSigningRequestCertificate(correlationId);
        if (signReqCertificate != null) {
          wsEncrypt.setUseThisCert(signReqCertificate);
        }
      } else {
        wsEncrypt.setUserInfo(keyStoreConfiguration.getAlias(), keyStoreConfiguration.getKeyPassword());
      }
      wsEncrypt.setSymmetricEncAlgorithm(encryptionSymAlgorithm.toString());
      wsEncrypt.setKeyEncAlgo(encryptionKeyTransportAlgorithm.toString());
      wsEncrypt.setDigestAlgorithm(encryptionDigestAlgorithm.toString());

      List<WSEncryptionPart> wsParts = createWSParts();
      if (!wsParts.isEmpty()) {
        wsEncrypt.getParts().addAll(wsParts);
      }

      wsEncrypt.build(keyStoreConfiguration != null ? getCrypto(keyStoreConfiguration) : null);
    } catch (Exception e) {
      throw new WssApplyException(e);
    }
  }

  private X509Certificate getSigningRequestCertificate(String correlationId) {
    ObjectStore<X509Certificate> defaultPartition = runtimeObjectStoreManager.getDefaultPartition();
    try {
      return defaultPartition.retrieve(correlationId);
    } catch (ObjectStoreException e) {
      return null;
    }
  }

}

/*
 * Adds outbound WS-Security elements (encryption, signature, timestamp) to one shared WSS4J
 * security header by configuring and building a WSS4J builder per call. Each handle method copies
 * the module's config values onto its builder, skips settings left null so WSS4J keeps its own
 * defaults, and then calls build. Encryption takes the recipient certificate from a keystore alias
 * or, with no keystore, from a certificate kept in the runtime object store under the correlation
 * id. Encryption and signing failures go through the cause chain to spot FIPS rejections before
 * being wrapped as module exceptions.
 */
package com.garletia.modules.wss.internal.handler;

import com.garletia.modules.wss.api.constants.EncryptionDigestAlgorithmConstants;
import com.garletia.modules.wss.api.constants.SignatureAlgorithmConstants;
import com.garletia.modules.wss.api.constants.SignatureC14nAlgorithmConstants;
import com.garletia.modules.wss.api.constants.SignatureDigestAlgorithmConstants;
import com.garletia.modules.wss.api.constants.SignatureKeyIdentifierConstants;
import com.garletia.modules.wss.api.outbound.BaseOutboundConfig;
import com.garletia.modules.wss.api.outbound.EncryptionConfig;
import com.garletia.modules.wss.api.outbound.MessagePart;
import com.garletia.modules.wss.api.outbound.SignatureConfig;
import com.garletia.modules.wss.api.outbound.TimestampConfig;
import com.garletia.modules.wss.api.store.KeyStoreConfiguration;
import com.garletia.modules.wss.internal.error.WssApplyException;
import com.garletia.modules.wss.internal.error.WssException;
import com.garletia.modules.wss.internal.error.WssFipsSecurityException;
import com.garletia.modules.wss.internal.error.WssSecurityException;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.crypto.SecretKey;

import org.apache.wss4j.common.WSEncryptionPart;
import org.apache.wss4j.common.crypto.Crypto;
import org.apache.wss4j.common.crypto.Merlin;
import org.apache.wss4j.common.util.KeyUtils;
import org.apache.wss4j.dom.message.WSSecEncrypt;
import org.apache.wss4j.dom.message.WSSecHeader;
import org.apache.wss4j.dom.message.WSSecSignature;
import org.apache.wss4j.dom.message.WSSecTimestamp;
import org.mule.runtime.api.store.ObjectStore;
import org.mule.runtime.api.store.ObjectStoreException;
import org.mule.runtime.api.store.ObjectStoreManager;

public class OutboundConfigHandler {

  /**
   * Shared by every handle call; each builder is created over it, so all produced elements land in
   * the same security header.
   */
  private WSSecHeader securityHeader;

  public OutboundConfigHandler(WSSecHeader securityHeader) {
    this.securityHeader = securityHeader;
  }

  /**
   * With no keystore, the certificate stored under correlationId is used; if none is found, the
   * builder gets no certificate and build receives a null Crypto.
   */
  public void handle(EncryptionConfig encryptionConfig, ObjectStoreManager runtimeObjectStoreManager, String correlationId) {
    try {
      final WSSecEncrypt wsEncrypt = new WSSecEncrypt(securityHeader);

      final KeyStoreConfiguration keyStoreConfiguration = encryptionConfig.getKeyStoreConfiguration();
      if (keyStoreConfiguration == null) {
        // A store failure yields null here rather than an exception, so encryption still proceeds.
        final X509Certificate signReqCertificate = getSigningRequestCertificate(correlationId, runtimeObjectStoreManager);
        if (signReqCertificate != null) {
          wsEncrypt.setUseThisCert(signReqCertificate);
        }
      } else {
        // The alias selects the recipient certificate from the keystore Crypto passed to build
        // below.
        wsEncrypt.setUserInfo(keyStoreConfiguration.getAlias(), keyStoreConfiguration.getKeyPassword());
      }

      if (encryptionConfig.getEncryptionKeyIdentifier() != null) {
        // getNumVal supplies the integer key identifier type that WSS4J expects.
        wsEncrypt.setKeyIdentifierType(encryptionConfig.getEncryptionKeyIdentifier().getNumVal());
      }

      // Unlike the digest, these two algorithms are read without a null check; a null value throws
      // inside the try and surfaces as WssApplyException.
      wsEncrypt.setSymmetricEncAlgorithm(encryptionConfig.getEncryptionSymAlgorithm().toString());
      wsEncrypt.setKeyEncAlgo(encryptionConfig.getEncryptionKeyTransportAlgorithm().toString());
      final EncryptionDigestAlgorithmConstants digestAlgorithm = encryptionConfig.getEncryptionDigestAlgorithm();
      if (digestAlgorithm != null) {
        wsEncrypt.setDigestAlgorithm(digestAlgorithm.toString());
      }

      List<WSEncryptionPart> wsParts = createWSParts(encryptionConfig);
      // An empty list adds nothing, leaving the builder's own part list as it is.
      if (!wsParts.isEmpty()) {
        wsEncrypt.getParts().addAll(wsParts);
      }

      // Must run after setSymmetricEncAlgorithm, since the key generator is chosen from the
      // algorithm already set on the builder.
      SecretKey symmetricKey =
          KeyUtils.getKeyGenerator(wsEncrypt.getSymmetricEncAlgorithm()).generateKey();

      wsEncrypt.build(keyStoreConfiguration != null ? getCrypto(keyStoreConfiguration) : null, symmetricKey);

    } catch (Throwable t) {
      if (isFipsSecurityViolation(t)) {
        throw new WssFipsSecurityException(
            "Encryption algorithm '"
                + encryptionConfig.getEncryptionSymAlgorithm()
                + "' is not approved for use in FIPS mode",
            t);
      }
      if (t instanceof Exception) {
        throw new WssApplyException((Exception) t);
      } else {
        throw new WssApplyException(new RuntimeException(t));
      }
    }
  }

  public void handle(SignatureConfig signatureConfig) {
    try {
      final WSSecSignature wssSign = new WSSecSignature(securityHeader);

      final KeyStoreConfiguration keyStoreConfiguration = signatureConfig.getKeyStoreConfiguration();
      // The keystore configuration is dereferenced without a check, so signing requires one; a
      // null here ends in WssSecurityException.
      wssSign.setUserInfo(keyStoreConfiguration.getAlias(), keyStoreConfiguration.getKeyPassword());

      SignatureKeyIdentifierConstants keyIdentifier = signatureConfig.getKeyIdentifier();
      if (keyIdentifier != null) {
        wssSign.setKeyIdentifierType(keyIdentifier.getNumVal());
      }

      final SignatureAlgorithmConstants algorithm = signatureConfig.getAlgorithm();
      if (algorithm != null) {
        wssSign.setSignatureAlgorithm(algorithm.toString());
      }
      final SignatureC14nAlgorithmConstants c14nAlgorithm = signatureConfig.getC14nAlgorithm();
      if (c14nAlgorithm != null) {
        wssSign.setSigCanonicalization(c14nAlgorithm.toString());
      }

      final SignatureDigestAlgorithmConstants digestAlgorithm = signatureConfig.getDigestAlgorithm();
      if (digestAlgorithm != null) {
        wssSign.setDigestAlgo(digestAlgorithm.toString());
      }

      List<WSEncryptionPart> wsParts = createWSParts(signatureConfig);
      if (!wsParts.isEmpty()) {
        wssSign.getParts().addAll(wsParts);
      }

      // The Crypto built from the same keystore supplies the private key for the alias and key
      // password set above; a WssException from getCrypto is rewrapped by the catch below.
      wssSign.build(getCrypto(keyStoreConfiguration));
    } catch (Throwable t) {
      if (isFipsSecurityViolation(t)) {
        throw new WssFipsSecurityException(
            "Signature algorithm '"
                + signatureConfig.getAlgorithm()
                + "' is not approved for use in FIPS mode",
            t);
      }
      if (t instanceof Exception) {
        throw new WssSecurityException("Could not sign Envelope: " + t.getMessage(), (Exception) t);
      }
      throw new WssSecurityException("Could not sign Envelope: " + t.getMessage(), new RuntimeException(t));
    }
  }

  /**
   * Reads from the default partition only; any ObjectStoreException is swallowed and reported as
   * null.
   */
  private X509Certificate getSigningRequestCertificate(String correlationId,
                                                       ObjectStoreManager runtimeObjectStoreManager) {
    final ObjectStore<X509Certificate> defaultPartition = runtimeObjectStoreManager.getDefaultPartition();
    try {
      return defaultPartition.retrieve(correlationId);
    } catch (ObjectStoreException e) {
      return null;
    }
  }

  /**
   * Converts each MessagePart into a WSEncryptionPart of local name, namespace and encode
   * modifier; a null part list gives a new empty list.
   */
  private List<WSEncryptionPart> createWSParts(BaseOutboundConfig baseOutboundConfig) {
    final List<MessagePart> wssParts = baseOutboundConfig.getWssParts();
    if (wssParts == null) {
      return new ArrayList<>();
    } else {
      return wssParts.stream()
          .map(p -> new WSEncryptionPart(p.getLocalname(), p.getNamespace(), p.getEncode().toString()))
          .collect(Collectors.toList());
    }
  }

  private Crypto getCrypto(KeyStoreConfiguration keyStoreConfiguration) {
    try {
      // Merlin resolves the keystore file with this class's class loader; the null third argument
      // means no password encryptor is used.
      return new Merlin(StoreConfigHandler.getWssProperties(keyStoreConfiguration), getClass().getClassLoader(), null);
    } catch (Exception e) {
      throw new WssException("Could not create crypto for keystore: " + keyStoreConfiguration.getPath(), e);
    }
  }

  /**
   * Not wrapped in a try, so failures propagate unchanged. The TTL is converted to whole seconds
   * and cast to int: 5 MINUTES gives 300, while 1500 MILLISECONDS truncates to 1.
   */
  public void handle(TimestampConfig timestampConfig) {
    final WSSecTimestamp timestamp = new WSSecTimestamp(securityHeader);
    timestamp
        .setTimeToLive((int) TimeUnit.SECONDS.convert(timestampConfig.getTimeToLive().longValue(),
                                                      timestampConfig.getTimeUnit()));
    timestamp.setPrecisionInMilliSeconds(timestampConfig.isPrecisionInMilliSeconds());
    timestamp.build();
  }

  /**
   * Matches by class-name substring, so no FIPS provider class is needed at compile time, or by a
   * message containing "not approved". An IllegalStateException caused by a
   * FipsUnapprovedOperationError returns true at the second step of the walk.
   */
  boolean isFipsSecurityViolation(Throwable e) {
    Throwable current = e;
    while (current != null) {
      final String className = current.getClass().getName();
      if (className.contains("FipsUnapprovedOperationError")
          || className.contains("FipsForbiddenAlgorithmException")
          || (current.getMessage() != null && current.getMessage().contains("not approved"))) {
        return true;
      }
      current = current.getCause();
    }
    return false;
  }

}

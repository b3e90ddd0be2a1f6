/*
 * Builds a signer for SAML assertions from a keystore configuration. The constructor loads the
 * keystore once into a WSS4J Merlin crypto and also keeps the key alias and key password. It turns
 * each configured algorithm into a string, or leaves it null when unset. It also prepares an X.509
 * KeyInfo generator. Each signAssertion call passes this shared state to
 * SamlAssertionSignatureUtils. Keystore load failures and signing failures both surface as
 * ModuleException with STORE_ERROR.
 */
package com.garletia.modules.saml.internal.builder.signature;

import com.garletia.modules.saml.api.signature.Signature;
import com.garletia.modules.saml.api.signature.SignatureKeyInformation;
import com.garletia.modules.saml.api.signature.store.KeyStore;
import com.garletia.modules.saml.internal.error.SamlError;

import java.io.IOException;
import java.util.Properties;

import org.apache.wss4j.common.crypto.Crypto;
import org.apache.wss4j.common.crypto.Merlin;
import org.apache.wss4j.common.ext.WSSecurityException;
import org.apache.wss4j.common.saml.SamlAssertionWrapper;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.opensaml.xmlsec.keyinfo.KeyInfoGenerator;
import org.opensaml.xmlsec.keyinfo.impl.X509KeyInfoGeneratorFactory;

/**
 * Generates the signature for an assertion using a provided keystore.
 */
public class DefaultSamlAssertionSignatureProcessor implements SamlAssertionSignatureProcessor {

  /**
   * Created once in the constructor and reused by every signAssertion call, so the keystore is
   * read only once per processor.
   */
  private final Crypto crypto;
  private final String keyAlias;
  private final String keyPassword;
  /**
   * Null here and in the next two fields means "use the default": SamlAssertionSignatureUtils
   * picks exclusive canonicalization and derives the signature algorithm from the certificate's
   * key type.
   */
  private String signatureAlgorithm = null;
  private String signatureDigestAlgorithm = null;
  private String signatureC14nAlgorithm = null;
  private KeyInfoGenerator keyInfoGenerator;
  private boolean isEncodeCertUnchunked;


  /**
   * Instantiate the signature processor for the provided signature configuration.
   *
   * @param signature signature details.
   */
  public DefaultSamlAssertionSignatureProcessor(Signature signature) {
    // Defaults to true, so certificates in the generated KeyInfo have their newlines removed.
    this(signature, true);
  }

  /**
   * Instantiate the signature processor for the provided signature configuration.
   *
   * @param signature signature details.
   * @param isEncodeCertUnchunked specify if the generated certificate should be base64-encoded unchunked or not.
   */
  public DefaultSamlAssertionSignatureProcessor(Signature signature, boolean isEncodeCertUnchunked) {
    KeyStore keyStore = signature.getKeyStore();
    // Any keystore loading problem throws here, at construction, rather than at signing time.
    this.crypto = createCrypto(keyStore);
    this.keyAlias = keyStore.getAlias();
    this.keyPassword = keyStore.getKeyPassword();
    this.signatureAlgorithm =
        signature.getSignatureAlgorithm() == null ? null : signature.getSignatureAlgorithm().toString();
    this.signatureDigestAlgorithm = signature.getSignatureDigestAlgorithm() == null ? null
        : signature.getSignatureDigestAlgorithm().toString();
    this.signatureC14nAlgorithm =
        signature.getSignatureC14nAlgorithm() == null ? null : signature.getSignatureC14nAlgorithm().toString();
    // A null key information block falls back to a fresh SignatureKeyInformation, taking its
    // default flags.
    this.keyInfoGenerator = createKeyInfoGenerator(signature.getKeyInformation());
    this.isEncodeCertUnchunked = isEncodeCertUnchunked;
  }

  private KeyInfoGenerator createKeyInfoGenerator(SignatureKeyInformation keyInformation) {
    if (keyInformation == null) {
      keyInformation = new SignatureKeyInformation();
    }
    X509KeyInfoGeneratorFactory kiFactory = new X509KeyInfoGeneratorFactory();
    // The two flags decide whether the KeyInfo carries the issuer name and serial number, the full
    // signing certificate, both, or neither.
    kiFactory.setEmitX509IssuerSerial(keyInformation.isAddIssuerSerial());
    kiFactory.setEmitEntityCertificate(keyInformation.isAddCertificate());
    return kiFactory.newInstance();
  }

  @Override
  public void signAssertion(SamlAssertionWrapper samlAssertionWrapper) {
    try {
      SamlAssertionSignatureUtils.signAssertion(samlAssertionWrapper, keyAlias, keyPassword, crypto, keyInfoGenerator,
                                                signatureC14nAlgorithm, signatureAlgorithm, signatureDigestAlgorithm,
                                                isEncodeCertUnchunked);
    } catch (WSSecurityException e) {
      // Every WSSecurityException from signing is reported as STORE_ERROR, including a missing
      // certificate or private key for the alias.
      throw new ModuleException(e.getMessage(), SamlError.STORE_ERROR, e);
    }
  }

  private Crypto createCrypto(KeyStore keyStore) {
    Properties properties = new Properties();
    // Only the path is set without a check; optional values are added only when non-null, since
    // Properties, being a Hashtable, rejects null values.
    properties.put("org.apache.wss4j.crypto.merlin.keystore.file", keyStore.getPath());
    if (keyStore.getType() != null) {
      properties.put("org.apache.wss4j.crypto.merlin.keystore.type", keyStore.getType().getName());
    }
    if (keyStore.getPassword() != null) {
      properties.put("org.apache.wss4j.crypto.merlin.keystore.password", keyStore.getPassword());
    }
    if (keyStore.getAlias() != null) {
      properties.put("org.apache.wss4j.crypto.merlin.keystore.alias", keyStore.getAlias());
    }
    if (keyStore.getKeyPassword() != null) {
      properties.put("org.apache.wss4j.crypto.merlin.keystore.private.password", keyStore.getKeyPassword());
    }
    try {
      // The class loader of this class is used to locate the keystore file; no password encryptor
      // is given.
      return new Merlin(properties, getClass().getClassLoader(), null);
    } catch (WSSecurityException | IOException e) {
      // Both WSS4J and I/O failures while opening the keystore become STORE_ERROR.
      throw new ModuleException(e.getMessage(), SamlError.STORE_ERROR, e);
    }
  }

}

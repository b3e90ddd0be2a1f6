package com.garletia.modules.saml.api.signature;

import com.garletia.modules.saml.api.signature.algorithm.SignatureAlgorithm;
import com.garletia.modules.saml.api.signature.algorithm.SignatureC14nAlgorithm;
import com.garletia.modules.saml.api.signature.algorithm.SignatureDigestAlgorithm;
import com.garletia.modules.saml.api.signature.store.KeyStore;

import java.util.Objects;

import org.mule.runtime.api.meta.ExpressionSupport;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.Expression;
import org.mule.runtime.extension.api.annotation.dsl.xml.ParameterDsl;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Summary;

/**
 * Signing settings for generated assertions: the store holding the key, what goes into the key
 * information, and the algorithms. None of the parameters accept expressions, so they are fixed
 * once the configuration is built.
 */
public class Signature {

  @Parameter
  @DisplayName("KeyStore")
  @Alias("keystore")
  @Summary("The KeyStore where the private key of the server is stored for signing assertions.")
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  private KeyStore keyStore;

  /**
   * Not optional, and it cannot reference a global element; it must be declared inline.
   */
  @Parameter
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @Summary("Information of the key that is used for signing the assertion that is added to the signature for verification.")
  @ParameterDsl(allowReferences = false)
  private SignatureKeyInformation keyInformation;

  /**
   * Optional with no default, so this can stay null; equals treats two nulls as equal.
   */
  @Parameter
  @Optional
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @Summary("The signature algorithm to use.")
  @ParameterDsl(allowReferences = false)
  private SignatureAlgorithm signatureAlgorithm;

  /**
   * This default applies only through configuration. The constructors store whatever is passed, so
   * null stays null here and for the c14n algorithm.
   */
  @Parameter
  @Optional(defaultValue = "SHA1")
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @Summary("The signature digest algorithm to use.")
  private SignatureDigestAlgorithm signatureDigestAlgorithm;

  @Parameter
  @Optional(defaultValue = "ExclusiveXMLCanonicalization_1_0")
  @DisplayName("Signature c14n algorithm")
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @Summary("Defines which signature c14n (canonicalization) algorithm to use.")
  private SignatureC14nAlgorithm signatureC14nAlgorithm;

  public Signature() {}

  /**
   * Constructor with the signature component parameters
   *
   * @param keyStore the {@link KeyStore} where it will be extracted the key used to sign the SAML assertion.
   * @param signatureAlgorithm the {@link SignatureAlgorithm} to use when applying the signature.
   * @param signatureDigestAlgorithm the {@link SignatureDigestAlgorithm} to use when applying the signature.
   * @param signatureC14nAlgorithm the {@link SignatureC14nAlgorithm} to use when applying the signature.
   */
  public Signature(KeyStore keyStore, SignatureAlgorithm signatureAlgorithm, SignatureDigestAlgorithm signatureDigestAlgorithm,
                   SignatureC14nAlgorithm signatureC14nAlgorithm) {
    // Uses a default key information, which adds the certificate but not the issuer serial.
    this(keyStore, signatureAlgorithm, signatureDigestAlgorithm, signatureC14nAlgorithm, new SignatureKeyInformation());
  }

  /**
   * Constructor with the signature component parameters
   *
   * @param keyStore the {@link KeyStore} where it will be extracted the key used to sign the SAML assertion.
   * @param signatureAlgorithm the {@link SignatureAlgorithm} to use when applying the signature.
   * @param signatureDigestAlgorithm the {@link SignatureDigestAlgorithm} to use when applying the signature.
   * @param signatureC14nAlgorithm the {@link SignatureC14nAlgorithm} to use when applying the signature.
   * @param keyInformation a {@link SignatureKeyInformation}.
   */
  public Signature(KeyStore keyStore, SignatureAlgorithm signatureAlgorithm, SignatureDigestAlgorithm signatureDigestAlgorithm,
                   SignatureC14nAlgorithm signatureC14nAlgorithm, SignatureKeyInformation keyInformation) {
    this.keyStore = keyStore;
    this.signatureAlgorithm = signatureAlgorithm;
    this.signatureDigestAlgorithm = signatureDigestAlgorithm;
    this.signatureC14nAlgorithm = signatureC14nAlgorithm;
    this.keyInformation = keyInformation;
  }

  public KeyStore getKeyStore() {
    return keyStore;
  }

  public SignatureAlgorithm getSignatureAlgorithm() {
    return signatureAlgorithm;
  }

  public SignatureDigestAlgorithm getSignatureDigestAlgorithm() {
    return signatureDigestAlgorithm;
  }

  public SignatureC14nAlgorithm getSignatureC14nAlgorithm() {
    return signatureC14nAlgorithm;
  }

  public SignatureKeyInformation getKeyInformation() {
    return keyInformation;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    Signature that = (Signature) o;
    // Enum fields are compared by identity and object fields by Objects.equals, which also accepts
    // null.
    return Objects.equals(keyStore, that.keyStore) &&
        Objects.equals(keyInformation, that.keyInformation) &&
        signatureAlgorithm == that.signatureAlgorithm &&
        signatureDigestAlgorithm == that.signatureDigestAlgorithm &&
        signatureC14nAlgorithm == that.signatureC14nAlgorithm;
  }

  @Override
  public int hashCode() {
    // Must hash the same five fields that equals compares, or equal signatures could land in
    // different buckets.
    return Objects.hash(keyStore, keyInformation, signatureAlgorithm, signatureDigestAlgorithm, signatureC14nAlgorithm);
  }
}

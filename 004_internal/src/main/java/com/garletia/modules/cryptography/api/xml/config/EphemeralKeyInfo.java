/*
 * Groups three optional settings for wrapping an ephemeral key; when a value is omitted, the
 * defaults are RSA_OAEP, EXCLUSIVE and SHA1. The getters expose them under shorter names than the
 * fields. The nested enum maps each key transport choice to its URI.
 */
package com.garletia.modules.cryptography.api.xml.config;

import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.Summary;

/**
 * How the ephemeral key of an asymmetric XML encryption is wrapped with the recipient's public key.
 */
public class EphemeralKeyInfo {

  /**
   * Each default is written as the constant's name, so renaming a constant also means changing
   * this text.
   */
  @Parameter
  @Optional(defaultValue = "RSA_OAEP")
  @Summary("The algorithm that wraps the ephemeral key.")
  private KeyEncryptionAlgorithm keyEncryptionAlgorithm;

  @Parameter
  @Optional(defaultValue = "EXCLUSIVE")
  @Summary("The canonicalization algorithm of the wrapped key.")
  private XmlCanonicalizationAlgorithm keyC14nAlgorithm;

  @Parameter
  @Optional(defaultValue = "SHA1")
  @Summary("The digest algorithm of the key wrapping.")
  private XmlSignDigestAlgorithm keyDigestAlgorithm;

  /**
   * The getter drops the "key" prefix of the field name; the two getters below do the same.
   */
  public KeyEncryptionAlgorithm getEncryptionAlgorithm() {
    return keyEncryptionAlgorithm;
  }

  public XmlCanonicalizationAlgorithm getC14nAlgorithm() {
    return keyC14nAlgorithm;
  }

  public XmlSignDigestAlgorithm getDigestAlgorithm() {
    return keyDigestAlgorithm;
  }

  /**
   * Key transport algorithms; getAlgorithm() gives the URI.
   */
  public enum KeyEncryptionAlgorithm {
    /**
     * Configurations name the constant, while getAlgorithm hands on the URI. RSA_OAEP and
     * RSA_OAEP_11 are two separate URIs.
     */
    RSA_OAEP("http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p"), RSA_OAEP_11("http://www.w3.org/2009/xmlenc11#rsa-oaep"),
    RSA_1_5("http://www.w3.org/2001/04/xmlenc#rsa-1_5");

    private final String algorithm;

    KeyEncryptionAlgorithm(String algorithm) {
      this.algorithm = algorithm;
    }

    public String getAlgorithm() {
      return algorithm;
    }
  }
}

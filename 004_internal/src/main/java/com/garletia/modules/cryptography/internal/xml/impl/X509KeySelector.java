/*
 * Selects the key used to verify an XML signature. It prefers the public key of a certificate
 * carried in the signature's KeyInfo and, when trust is required, accepts a certificate only if
 * the keystore knows it. When the signature carries no certificate at all, it falls back to the
 * configured key. When certificates are present but none is accepted, selection fails.
 */
package com.garletia.modules.cryptography.internal.xml.impl;

import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.X509Certificate;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.X509Data;

/**
 * Takes the verifying key from the certificate inside the signature's KeyInfo. When the certificate must be
 * trusted, it is accepted only if the keystore holds it. A signature that carries no certificate is verified with
 * the configured key.
 */
public class X509KeySelector extends KeySelector {

  private final KeyStore keyStore;
  /**
   * When false, any certificate in the signature is accepted and the keystore is not consulted.
   */
  private final boolean requireTrustedCertificate;
  /**
   * Used only when the signature contains no X509 certificate.
   */
  private final Key configuredKey;

  public X509KeySelector(KeyStore keyStore, boolean requireTrustedCertificate, Key configuredKey) {
    this.keyStore = keyStore;
    this.requireTrustedCertificate = requireTrustedCertificate;
    this.configuredKey = configuredKey;
  }

  @Override
  public KeySelectorResult select(KeyInfo keyInfo, Purpose purpose, AlgorithmMethod method, XMLCryptoContext context)
      throws KeySelectorException {
    // Tracks whether any certificate was seen, trusted or not, so that an untrusted certificate
    // blocks the fallback to configuredKey.
    boolean hasCertificate = false;
    if (keyInfo != null) {
      for (Object info : keyInfo.getContent()) {
        if (info instanceof X509Data) {
          for (Object data : ((X509Data) info).getContent()) {
            // Set before the trust check so that an untrusted certificate still counts as present.
            hasCertificate |= data instanceof X509Certificate;
            // The first accepted certificate wins. For example, if the KeyInfo holds two
            // certificates and only the second is in the keystore, the second one's public key is
            // returned.
            if (data instanceof X509Certificate && isTrusted((X509Certificate) data)) {
              Key key = ((X509Certificate) data).getPublicKey();
              return () -> key;
            }
          }
        }
      }
    }
    // Covers a null KeyInfo and a KeyInfo without X509Data or certificates.
    if (!hasCertificate) {
      return () -> configuredKey;
    }
    // Reached only when certificates were present and trust was required but none matched the
    // keystore.
    throw new KeySelectorException("No trusted X509 certificate was found in the signature");
  }

  private boolean isTrusted(X509Certificate certificate) throws KeySelectorException {
    try {
      // getCertificateAlias returns null when no entry in the keystore holds the certificate, so
      // only a known certificate passes when trust is required.
      return !requireTrustedCertificate || keyStore.getCertificateAlias(certificate) != null;
    } catch (KeyStoreException e) {
      throw new KeySelectorException(e);
    }
  }
}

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
 * trusted, it is accepted only if the keystore holds it.
 */
public class X509KeySelector extends KeySelector {

  private final KeyStore keyStore;
  private final boolean requireTrustedCertificate;

  public X509KeySelector(KeyStore keyStore, boolean requireTrustedCertificate) {
    this.keyStore = keyStore;
    this.requireTrustedCertificate = requireTrustedCertificate;
  }

  @Override
  public KeySelectorResult select(KeyInfo keyInfo, Purpose purpose, AlgorithmMethod method, XMLCryptoContext context)
      throws KeySelectorException {
    if (keyInfo != null) {
      for (Object info : keyInfo.getContent()) {
        if (info instanceof X509Data) {
          for (Object data : ((X509Data) info).getContent()) {
            if (data instanceof X509Certificate && isTrusted((X509Certificate) data)) {
              Key key = ((X509Certificate) data).getPublicKey();
              return () -> key;
            }
          }
        }
      }
    }
    throw new KeySelectorException("No trusted X509 certificate was found in the signature");
  }

  private boolean isTrusted(X509Certificate certificate) throws KeySelectorException {
    try {
      return !requireTrustedCertificate || keyStore.getCertificateAlias(certificate) != null;
    } catch (KeyStoreException e) {
      throw new KeySelectorException(e);
    }
  }
}

package com.garletia.modules.saml.internal.builder.signature;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

import org.apache.wss4j.common.crypto.Crypto;
import org.apache.wss4j.common.crypto.CryptoType;
import org.apache.wss4j.common.ext.WSSecurityException;
import org.apache.wss4j.common.saml.OpenSAMLUtil;
import org.apache.wss4j.common.saml.SamlAssertionWrapper;
import org.opensaml.security.x509.BasicX509Credential;
import org.opensaml.xmlsec.keyinfo.KeyInfoGenerator;
import org.opensaml.xmlsec.signature.KeyInfo;
import org.opensaml.xmlsec.signature.Signature;
import org.opensaml.xmlsec.signature.X509Data;

/**
 * Utilities for signing SAML assertions.
 */
public class SamlAssertionSignatureUtils {

  /**
   * These defaults apply only when the caller passes null; the signature default is picked from
   * the certificate's public key type.
   */
  private static final String DEFAULT_CANONICALIZATION_ALGORITHM = "http://www.w3.org/2001/10/xml-exc-c14n#";
  private static final String DEFAULT_RSA_SIGNATURE_ALGORITHM = "http://www.w3.org/2000/09/xmldsig#rsa-sha1";
  private static final String DEFAULT_DSA_SIGNATURE_ALGORITHM = "http://www.w3.org/2000/09/xmldsig#dsa-sha1";
  private static final String DEFAULT_ECDSA_SIGNATURE_ALGORITHM = "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha1";

  private SamlAssertionSignatureUtils() {

  }

  /**
   * Sign an assertion based on the provided signature information.
   *
   * @param samlAssertionWrapper object wrapper for the Assertion element
   * @param keyAlias alias key for the certificate to use in signature
   * @param keyPassword password for the certificate to use in signature
   * @param crypto crypto
   * @param keyInfoGenerator keyInfoGenerator
   * @param signatureC14nAlgorithm signature canonicalization algorithm
   * @param signatureAlgorithm signing algorithm to use
   * @param signatureDigestAlgorithm digest algorithm to use
   * @param encodeCertUnChunked flag that specifies if the base64 encoded cert should be unchunked or not.
   * @throws WSSecurityException when an exception occurs prior to signing
   */
  public static void signAssertion(SamlAssertionWrapper samlAssertionWrapper, String keyAlias, String keyPassword,
                                   Crypto crypto, KeyInfoGenerator keyInfoGenerator, String signatureC14nAlgorithm,
                                   String signatureAlgorithm, String signatureDigestAlgorithm, boolean encodeCertUnChunked)
      throws WSSecurityException {

    Signature signature = OpenSAMLUtil.buildSignature();

    String c14nAlgo = signatureC14nAlgorithm == null ? DEFAULT_CANONICALIZATION_ALGORITHM : signatureC14nAlgorithm;
    signature.setCanonicalizationAlgorithm(c14nAlgo);

    CryptoType cryptoType = new CryptoType(CryptoType.TYPE.ALIAS);
    cryptoType.setAlias(keyAlias);
    // With a null crypto the lookup is skipped and the missing-certificate error below is thrown.
    X509Certificate[] issuerCerts = crypto != null ? crypto.getX509Certificates(cryptoType) : null;

    // The alias must resolve to at least one certificate; only the first one is used, both for the
    // default algorithm and the credential.
    if (issuerCerts == null || issuerCerts.length == 0) {
      throw new WSSecurityException(WSSecurityException.ErrorCode.FAILURE, "empty",
                                    new Object[] {"No issuer certs were found to sign the SAML "
                                        + "Assertion using issuer name: " + keyAlias});
    }

    String sigAlgo;
    if (signatureAlgorithm == null) {
      sigAlgo = getDefaultSignatureAlgorithmForKey(issuerCerts[0].getPublicKey());
    } else {
      sigAlgo = signatureAlgorithm;
    }

    PrivateKey privateKey;
    try {
      // Any exception from the key lookup becomes a FAILURE WSSecurityException.
      privateKey = crypto.getPrivateKey(keyAlias, keyPassword);
    } catch (Exception ex) {
      throw new WSSecurityException(WSSecurityException.ErrorCode.FAILURE, ex);
    }
    // A lookup that returns no key fails just like a missing certificate.
    if (privateKey == null) {
      throw new WSSecurityException(WSSecurityException.ErrorCode.FAILURE, "empty",
                                    new Object[] {"No private key was found using issuer "
                                        + "name: " + keyAlias});
    }

    signature.setSignatureAlgorithm(sigAlgo);

    BasicX509Credential signingCredential = new BasicX509Credential(issuerCerts[0], privateKey);
    signature.setSigningCredential(signingCredential);

    try {
      // Which elements the KeyInfo holds, issuer serial or certificate, is decided by the flags
      // set on the generator.
      KeyInfo keyInfo = keyInfoGenerator.generate(signingCredential);

      // Strips line breaks from the base64 certificate text, so each certificate becomes a single
      // line.
      if (encodeCertUnChunked) {
        removeNewlinesFromCertificates(keyInfo);
      }

      signature.setKeyInfo(keyInfo);
    } catch (org.opensaml.security.SecurityException ex) {
      throw new WSSecurityException(WSSecurityException.ErrorCode.FAILURE, ex, "empty",
                                    new Object[] {"Error generating KeyInfo from signing "
                                        + "credential"});
    }

    samlAssertionWrapper.setSignature(signature, signatureDigestAlgorithm);
  }

  /**
   * Matching is case-insensitive: "DSA" gives dsa-sha1, "EC" gives ecdsa-sha1, any other type, RSA
   * included, gives rsa-sha1.
   */
  private static String getDefaultSignatureAlgorithmForKey(PublicKey publicKey) {
    String publicKeyAlgorithm = publicKey.getAlgorithm();
    if (publicKeyAlgorithm.equalsIgnoreCase("DSA")) {
      return DEFAULT_DSA_SIGNATURE_ALGORITHM;
    } else if (publicKeyAlgorithm.equalsIgnoreCase("EC")) {
      return DEFAULT_ECDSA_SIGNATURE_ALGORITHM;
    }
    return DEFAULT_RSA_SIGNATURE_ALGORITHM;
  }

  /**
   * Removes newlines from the X509 certificates of the given key info, so that the base64 encoded certificates are
   * unchunked.
   *
   * @param keyInfo key info holding the certificates.
   */
  private static void removeNewlinesFromCertificates(KeyInfo keyInfo) {
    if (keyInfo != null) {
      for (X509Data x509Data : keyInfo.getX509Datas()) {
        for (org.opensaml.xmlsec.signature.X509Certificate x509Certificate : x509Data.getX509Certificates()) {
          String cert = x509Certificate.getValue();
          // A null value is set back unchanged.
          if (cert != null) {
            // Removes newlines
            cert = cert.replace("\n", "");
          }
          x509Certificate.setValue(cert);
        }
      }
    }
  }
}

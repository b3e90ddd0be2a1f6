/*
 * Encrypts, decrypts, signs and validates XML documents with an asymmetric key pair taken from the
 * configured keystore. Each operation parses the input stream into a DOM, and encrypt, decrypt and
 * sign serialise the changed document into a new byte stream. Encryption wraps a fresh symmetric
 * key per element with the public key, and decryption unwraps it with the private key. Signing
 * leaves the reference and the signature's placement to a SignatureContextProvider, and validation
 * picks one Signature element through SignatureFilterSelector before checking it. All operations
 * share the lazily built XMLSignatureFactory of the parent class.
 */
package com.garletia.modules.cryptography.internal.xml.impl;

import com.garletia.modules.cryptography.api.jce.config.JceAsymmetricKeyInfo;
import com.garletia.modules.cryptography.api.xml.config.EphemeralKeyInfo;
import com.garletia.modules.cryptography.api.xml.config.XmlCanonicalizationAlgorithm;
import com.garletia.modules.cryptography.api.xml.config.XmlEncryptionAlgorithm;
import com.garletia.modules.cryptography.api.xml.config.XmlSignDigestAlgorithm;
import com.garletia.modules.cryptography.api.xml.config.XmlSignatureType;
import com.garletia.modules.cryptography.internal.errors.CryptoErrors;
import com.garletia.modules.cryptography.internal.jce.config.JceConfiguration;
import com.garletia.modules.cryptography.internal.util.CryptoModuleStringUtils;
import com.garletia.modules.cryptography.internal.xml.EphemeralKeyGenerator;
import com.garletia.modules.cryptography.internal.xml.NodeListUtils;
import com.garletia.modules.cryptography.internal.xml.XMLUtils;
import com.garletia.modules.cryptography.internal.xml.config.XmlEncryptionAlgorithmResolver;
import com.garletia.modules.cryptography.internal.xml.config.XmlSignEncryptionAlgorithm;
import com.garletia.modules.cryptography.internal.xml.reference.SignatureContextProvider;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.xml.crypto.KeySelector;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;

import org.apache.xml.security.encryption.EncryptedData;
import org.apache.xml.security.encryption.EncryptedKey;
import org.apache.xml.security.encryption.XMLCipher;
import org.apache.xml.security.keys.KeyInfo;
import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.i18n.I18nMessageFactory;
import org.mule.runtime.api.util.Pair;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Implementacion de asymmetric encryption sobre elementos XML
 */
public class XmlAsymmetricKeyImpl extends XmlKeyImpl {

  /**
   * Prefix given to the signature elements that sign writes. SignatureFilterSelector recognises
   * enveloping signatures by the qualified name "dsig:Object", so an Object element written with
   * this prefix is treated as enveloping during validate.
   */
  public static final String DSIG_PREFIX = "dsig";

  private final JceConfiguration config;
  private final JceAsymmetricKeyInfo keyInfo;
  /**
   * Settings for wrapping the per-element symmetric key. encryptElement dereferences this field,
   * so encrypt needs an instance built with it.
   */
  private final EphemeralKeyInfo ephemeralKeyInfo;
  /**
   * Chooses the key selector that validate uses: true lets the signer's certificate be looked up
   * in the keystore, and false verifies only against the configured public key.
   */
  private final boolean useInternalCertificate;

  /**
   * Cuando ephemeralKeyInfo no se inicializa, sera util solo para validar documentos
   */
  public XmlAsymmetricKeyImpl(JceConfiguration config, JceAsymmetricKeyInfo keyInfo, EphemeralKeyInfo ephemeralKeyInfo) {
    // Defaults to verifying only against the configured public key.
    this(config, keyInfo, ephemeralKeyInfo, false);
  }

  public XmlAsymmetricKeyImpl(JceConfiguration config, JceAsymmetricKeyInfo keyInfo, boolean useInternalCertificate) {
    // Has no ephemeral key settings, so this instance is not suited for encrypt.
    this(config, keyInfo, null, useInternalCertificate);
  }

  public XmlAsymmetricKeyImpl(JceConfiguration config, JceAsymmetricKeyInfo keyInfo, EphemeralKeyInfo ephemeralKeyInfo,
                              boolean useInternalCertificate) {
    this.config = config;
    this.keyInfo = keyInfo;
    this.ephemeralKeyInfo = ephemeralKeyInfo;
    this.useInternalCertificate = useInternalCertificate;
  }

  /**
   * With a blank elementPath the document element is encrypted. Otherwise each node the path
   * matches is encrypted separately, and each one gets its own fresh symmetric key. A
   * ModuleException is rethrown unchanged so its error type is kept, and any other failure becomes
   * an ENCRYPTION error.
   */
  @Override
  public InputStream encrypt(InputStream content, XmlEncryptionAlgorithm algorithm, String elementPath, boolean encryptContent) {
    try {
      Document document = XMLUtils.documentBasedOnThe(content);
      if (!CryptoModuleStringUtils.isBlank(elementPath)) {
        NodeList elementsToEncrypt = XMLUtils.getElements(elementPath, document);
        int numberOfElements = elementsToEncrypt.getLength();
        for (int i = 0; i < numberOfElements; i++) {
          encryptElement(algorithm, document, (Element) elementsToEncrypt.item(i), encryptContent);
        }
      } else {
        encryptElement(algorithm, document, document.getDocumentElement(), encryptContent);
      }
      return new ByteArrayInputStream(XMLUtils.createXmlUsing(document));
    } catch (ModuleException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new ModuleException(I18nMessageFactory.createStaticMessage("Could not encrypt document"), CryptoErrors.ENCRYPTION,
                                ex);
    }
  }

  /**
   * Without an elementPath, every xmlenc EncryptedData element in the document is decrypted. With
   * one, each matched node must itself be an EncryptedData in the xmlenc namespace, or the whole
   * call fails. The private key is set as the key-encryption key so that XMLCipher can unwrap the
   * EncryptedKey that encryptElement nests in each EncryptedData's KeyInfo.
   */
  @Override
  public InputStream decrypt(InputStream content, String elementPath) {
    try {
      // The returned factory is discarded. The call makes sure the holder has run Init.init() for
      // Apache XML Security before XMLCipher is used below.
      getXMLSignatureFactory();
      Document document = XMLUtils.documentBasedOnThe(content);
      Key privateKey = keyInfo.getPrivateKey(config.getKeystore());

      NodeList elementsToDecrypt = CryptoModuleStringUtils.isBlank(elementPath) ?
          document.getElementsByTagNameNS("http://www.w3.org/2001/04/xmlenc#", "EncryptedData") :
          XMLUtils.getElements(elementPath, document);
      int numberOfElements = elementsToDecrypt.getLength();
      XMLCipher xmlCipher = XMLCipher.getInstance();
      xmlCipher.setKEK(privateKey);
      for (int i = 0; i < numberOfElements; i++) {
        // The tag-name list is live and drops each decrypted element; the elementPath list does not.
        Element item = (Element) elementsToDecrypt.item(CryptoModuleStringUtils.isBlank(elementPath) ? 0 : i);
        if (!item.getLocalName().equals("EncryptedData")
            || !item.getNamespaceURI().equals("http://www.w3.org/2001/04/xmlenc#")) {
          // A MuleRuntimeException is not a ModuleException, so the generic catch below reports
          // this case as a DECRYPTION error.
          throw new MuleRuntimeException(I18nMessageFactory.createStaticMessage(
                                                                                "Trying to decrypt a non encrypted element. Invalid elementPath"));
        }
        // The cipher is re-initialised before every doFinal with no data key. The data key then
        // comes from unwrapping that element's own EncryptedKey with the key-encryption key.
        xmlCipher.init(XMLCipher.DECRYPT_MODE, null);
        xmlCipher.doFinal(document, item);
      }
      return new ByteArrayInputStream(XMLUtils.createXmlUsing(document));
    } catch (ModuleException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new ModuleException(I18nMessageFactory.createStaticMessage("Could not decrypt document"), CryptoErrors.DECRYPTION,
                                ex);
    }
  }

  /**
   * The context provider, chosen by signature type, decides what the Reference covers, which
   * objects go inside the Signature, and where the Signature is attached. preProcess runs before
   * getReference and signing, and postProcess runs after, and the document each one returns
   * replaces the current one. The key entry is cast to PrivateKeyEntry so that its certificate can
   * go into the KeyInfo, and an entry of another kind ends as a SIGNATURE error.
   */
  @Override
  public InputStream sign(InputStream content, XmlSignDigestAlgorithm digestAlgorithm,
                          XmlCanonicalizationAlgorithm canonicalizationAlgorithm, XmlSignatureType type, String elementPath) {
    try {
      Document document = XMLUtils.documentBasedOnThe(content);
      SignatureContextProvider contextProvider =
          SignatureContextProvider.createContextFor(type, digestAlgorithm, document,
                                                    elementPath);
      document = contextProvider.preProcess(document);
      Reference reference = contextProvider.getReference();

      Key key = keyInfo.getPrivateKey(config.getKeystore());
      KeyStore.Entry keyEntry = keyInfo.getEntry(config.getKeystore());
      XMLSignature signature =
          getXMLSignatureFactory().newXMLSignature(getSignedInfo(reference, canonicalizationAlgorithm, key),
                                                  getKeyInfo((KeyStore.PrivateKeyEntry) keyEntry),
                                                  contextProvider.getReferencedObjects(), null, null);

      // The signature is computed with the private key and inserted as a child of the node that
      // the provider chose.
      DOMSignContext signContext = new DOMSignContext(key, contextProvider.getSignatureParentNode());
      signContext.setDefaultNamespacePrefix(DSIG_PREFIX);
      signature.sign(signContext);

      document = contextProvider.postProcess(document);

      return new ByteArrayInputStream(XMLUtils.createXmlUsing(document));
    } catch (ModuleException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new ModuleException(I18nMessageFactory.createStaticMessage("Could not sign document"), CryptoErrors.SIGNATURE, ex);
    }
  }

  /**
   * Only a null elementPath is refused when there are several signatures. A blank but non-null
   * path passes this check, the selector then accepts every signature, and the first one in
   * document order is validated. Signatures are unmarshalled lazily in document order, and the
   * stream stops at the first one the filter accepts. The method returns false for a signature
   * that parses but does not verify, and it throws when no signature is found or one cannot be
   * read.
   */
  @Override
  public boolean validate(InputStream content, String elementPath) {
    try {
      Document document = XMLUtils.documentBasedOnThe(content);

      NodeList nl = document.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
      if (nl.getLength() == 0) {
        throw new IllegalStateException("Could not find Signature element");
      } else if (nl.getLength() > 1 && elementPath == null) {
        throw new IllegalStateException("More than one signature was found in the xml source. Try to target the "
            + "desired one with the elementPath attribute.");
      }

      List<Node> signatures = NodeListUtils.toList(nl);
      // The predicate is built once, when filter is called, so elementPath is resolved against the
      // document before any signature is unmarshalled.
      Optional<Pair<DOMValidateContext, XMLSignature>> targetedSignaturePair = signatures.stream()
          .map(this::nodeToValidationContextAndSignature)
          .filter(SignatureFilterSelector.forDocumentAndElementPath(document, elementPath))
          .findFirst();

      if (!targetedSignaturePair.isPresent()) {
        throw new ModuleException(I18nMessageFactory.createStaticMessage("Could not find the targeted signature"),
                                  CryptoErrors.VALIDATION);
      }

      return validateSignaturePair(targetedSignaturePair.get());
    } catch (ModuleException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new ModuleException(I18nMessageFactory.createStaticMessage("Could not validate signature"), CryptoErrors.VALIDATION,
                                ex);
    }
  }

  protected boolean validateSignaturePair(Pair<DOMValidateContext, XMLSignature> contextAndSignature)
      throws XMLSignatureException {
    return contextAndSignature.getSecond().validate(contextAndSignature.getFirst());
  }

  /**
   * Each signature gets its own DOMValidateContext rooted at its Signature node, with a fresh key
   * selector. A MarshalException becomes a VALIDATION ModuleException carrying its message, which
   * validate rethrows unchanged.
   */
  protected Pair<DOMValidateContext, XMLSignature> nodeToValidationContextAndSignature(Node node) {
    DOMValidateContext context = new DOMValidateContext(getKeySelector(), node);
    try {
      return new Pair<>(context,
                        getXMLSignatureFactory().unmarshalXMLSignature(context));
    } catch (MarshalException e) {
      throw new ModuleException(e.getMessage(), CryptoErrors.VALIDATION);
    }
  }

  private KeySelector getKeySelector() {
    // With the internal certificate the key comes from the keystore through X509KeySelector, or from
    // the configured public key when the signature carries no certificate. Otherwise only the
    // configured public key can verify.
    if (useInternalCertificate) {
      return new X509KeySelector(config.getKeystore().getUnderlyingKeyStore(), true, keyInfo.getPublicKey(config.getKeystore()));
    }
    return KeySelector.singletonKeySelector(keyInfo.getPublicKey(config.getKeystore()));
  }

  /**
   * Builds a SignedInfo with exactly one Reference, a canonicalization method without parameters,
   * and a signature method derived from the key's algorithm. Any failure, including the PARAMETERS
   * error for an unsupported key type, is caught here and rethrown as a SIGNATURE error with the
   * cause's message appended.
   */
  private SignedInfo getSignedInfo(Reference ref, XmlCanonicalizationAlgorithm canonicalizationAlgorithm,
                                   Key key)
      throws ModuleException {
    try {
      String algorithm = getSignatureAlgorithm(key);
      CanonicalizationMethod canonicalizationMethod =
          getXMLSignatureFactory().newCanonicalizationMethod(canonicalizationAlgorithm
              .getAlgorithm(),
                                                             (C14NMethodParameterSpec) null);
      SignatureMethod signatureMethod = getXMLSignatureFactory().newSignatureMethod(algorithm, null);
      return getXMLSignatureFactory().newSignedInfo(canonicalizationMethod,
                                                    signatureMethod,
                                                    Collections.singletonList(ref));
    } catch (Exception e) {
      throw new ModuleException(I18nMessageFactory.createStaticMessage("Failed to create signature info: " + e.getMessage()),
                                CryptoErrors.SIGNATURE, e);
    }
  }

  /**
   * Maps the key algorithm, compared case-insensitively, to a signature method URI. RSA gives
   * RSA-SHA256 when the runtime's major version is at least 17 and RSA-SHA1 below that, DSA gives
   * DSA-SHA1, and EC gives ECDSA-SHA256. Any other algorithm raises a PARAMETERS error.
   */
  private String getSignatureAlgorithm(Key key) throws ModuleException {
    if (key.getAlgorithm().equalsIgnoreCase("RSA")) {
      if (isCurrentJavaVersionAtLeast17()) {
        return XmlSignEncryptionAlgorithm.RSA_SHA256.getAlgorithm();
      } else {
        return XmlSignEncryptionAlgorithm.RSA_SHA1.getAlgorithm();
      }
    } else if (key.getAlgorithm().equalsIgnoreCase("DSA")) {
      return XmlSignEncryptionAlgorithm.DSA_SHA1.getAlgorithm();
    } else if (key.getAlgorithm().equalsIgnoreCase("EC")) {
      return XmlSignEncryptionAlgorithm.ECDSA_SHA256.getAlgorithm();
    }
    throw new ModuleException(I18nMessageFactory.createStaticMessage("Supported keys are RSA and DSA, but found "
        + key.getAlgorithm()),
                              CryptoErrors.PARAMETERS);
  }

  /**
   * A fresh symmetric key encrypts the element, and that key is wrapped with the public key using
   * the ephemeral encryption, canonicalization and digest algorithms. The resulting EncryptedKey
   * goes into the EncryptedData's KeyInfo. The key id is written both as the EncryptedKey's
   * Recipient and as a KeyName in its own KeyInfo.
   */
  private void encryptElement(XmlEncryptionAlgorithm algorithm, Document document, Element element, boolean encryptContent)
      throws Exception {
    Key publicKey = keyInfo.getPublicKey(config.getKeystore());
    Key symmetricKey = EphemeralKeyGenerator.createSymmetricKey(algorithm);
    XMLCipher keyCipher = XMLCipher.getInstance(ephemeralKeyInfo.getEncryptionAlgorithm().getAlgorithm(),
                                                ephemeralKeyInfo.getC14nAlgorithm().getAlgorithm(),
                                                ephemeralKeyInfo.getDigestAlgorithm().getAlgorithm());
    keyCipher.init(XMLCipher.WRAP_MODE, publicKey);
    EncryptedKey encryptedKey = keyCipher.encryptKey(document, symmetricKey);

    KeyInfo symKeyInfo = new KeyInfo(document);
    symKeyInfo.addKeyName(keyInfo.getKeyId());
    encryptedKey.setRecipient(keyInfo.getKeyId());
    encryptedKey.setKeyInfo(symKeyInfo);
    // The data algorithm URI depends on the chosen algorithm and on the generated key's length in
    // bytes, for example 16 for a 128-bit key.
    XMLCipher xmlCipher =
        XMLCipher.getInstance(XmlEncryptionAlgorithmResolver.getAlgorithmUri(algorithm,
                                                                             symmetricKey.getEncoded().length));
    xmlCipher.init(XMLCipher.ENCRYPT_MODE, symmetricKey);
    EncryptedData encryptedData = xmlCipher.getEncryptedData();
    KeyInfo keyInfoLocal = new KeyInfo(document);
    keyInfoLocal.add(encryptedKey);
    encryptedData.setKeyInfo(keyInfoLocal);

    // When encryptContent is true, only the element's children are replaced by the EncryptedData;
    // when it is false, the element itself is replaced.
    xmlCipher.doFinal(document, element, encryptContent);
  }

  /**
   * Returns a KeyInfo with a single X509Data that holds the certificate's subject name in RFC 2253
   * string form and the certificate itself.
   */
  public javax.xml.crypto.dsig.keyinfo.KeyInfo getKeyInfo(KeyStore.PrivateKeyEntry keyEntry) {
    X509Certificate cert = (X509Certificate) keyEntry.getCertificate();
    KeyInfoFactory kif = getXMLSignatureFactory().getKeyInfoFactory();
    List<Object> x509Content = new ArrayList<>();
    x509Content.add(cert.getSubjectX500Principal().getName());
    x509Content.add(cert);
    X509Data xd = kif.newX509Data(x509Content);
    return kif.newKeyInfo(Collections.singletonList(xd));
  }

  /**
   * Takes the text before the first dot of java.version as the major version. A value in the older
   * "1.x" form gives 1, so RSA keys fall back to RSA-SHA1, and a value with no dot, such as "17",
   * is used whole. A major part that is not a plain integer makes parseInt throw, and that failure
   * surfaces as a SIGNATURE error.
   */
  private boolean isCurrentJavaVersionAtLeast17() {
    String version = System.getProperty("java.version");
    String javaMajorVersion = version.split("\\.")[0];
    return Integer.parseInt(javaMajorVersion) >= 17;
  }

}

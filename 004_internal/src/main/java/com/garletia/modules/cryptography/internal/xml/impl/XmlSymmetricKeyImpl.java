/*
 * Encrypts and decrypts selected elements of an XML document with a symmetric key read from the
 * configured keystore, using the Apache XML Security XMLCipher. Encrypt and decrypt follow the
 * same steps: parse the input stream into a DOM, get the key through the key info and keystore,
 * change the matching elements in place, and write the whole document into a new in-memory stream.
 * Signing and validation fail with a PARAMETERS error on every call, because those operations need
 * an asymmetric key. Exceptions other than ModuleException are wrapped with the ENCRYPTION or
 * DECRYPTION error type.
 */
package com.garletia.modules.cryptography.internal.xml.impl;

import static com.garletia.modules.cryptography.internal.errors.CryptoErrors.DECRYPTION;
import static com.garletia.modules.cryptography.internal.errors.CryptoErrors.ENCRYPTION;
import static com.garletia.modules.cryptography.internal.errors.CryptoErrors.PARAMETERS;
import static com.garletia.modules.cryptography.internal.util.CryptoModuleStringUtils.isBlank;
import static com.garletia.modules.cryptography.internal.xml.config.XmlEncryptionAlgorithmResolver.getAlgorithmUri;
import static org.mule.runtime.api.i18n.I18nMessageFactory.createStaticMessage;

import com.garletia.modules.cryptography.api.jce.config.JceSymmetricKeyInfo;
import com.garletia.modules.cryptography.api.xml.config.XmlCanonicalizationAlgorithm;
import com.garletia.modules.cryptography.api.xml.config.XmlEncryptionAlgorithm;
import com.garletia.modules.cryptography.api.xml.config.XmlSignDigestAlgorithm;
import com.garletia.modules.cryptography.api.xml.config.XmlSignatureType;
import com.garletia.modules.cryptography.internal.jce.config.JceConfiguration;
import com.garletia.modules.cryptography.internal.xml.XMLUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.Key;

import org.apache.xml.security.encryption.EncryptedData;
import org.apache.xml.security.encryption.XMLCipher;
import org.apache.xml.security.keys.KeyInfo;
import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class XmlSymmetricKeyImpl extends XmlKeyImpl {

  /**
   * Supplies the keystore that the symmetric key is read from on each encrypt or decrypt call.
   */
  private final JceConfiguration config;
  /**
   * Gives both the key and its id; the id is written as the KeyName of every encrypted output.
   */
  private final JceSymmetricKeyInfo keyInfo;

  public XmlSymmetricKeyImpl(JceConfiguration config, JceSymmetricKeyInfo keyInfo) {
    this.config = config;
    this.keyInfo = keyInfo;
  }

  /**
   * Every element that elementPath matches is encrypted with the same cipher. When encryptContent
   * is true, only the element's content is replaced by EncryptedData; when it is false, the
   * element itself is replaced.
   */
  @Override
  public InputStream encrypt(InputStream content, XmlEncryptionAlgorithm algorithm, String elementPath,
                             boolean encryptContent) {
    try {
      getXMLSignatureFactory();
      Document document = XMLUtils.documentBasedOnThe(content);

      Key symmetricKey = keyInfo.getSymmetricKey(config.getKeystore());
      // The key's encoded length in bytes is passed along with the algorithm to resolve the cipher
      // URI; for example, a 128-bit key gives 16.
      XMLCipher xmlCipher =
          XMLCipher.getInstance(getAlgorithmUri(algorithm, symmetricKey.getEncoded().length));
      xmlCipher.init(XMLCipher.ENCRYPT_MODE, symmetricKey);

      // The EncryptedData template gets a KeyInfo that names the key id before the loop runs, so
      // each element that doFinal encrypts carries the name of the key needed to decrypt it.
      EncryptedData encryptedDataElement = xmlCipher.getEncryptedData();
      KeyInfo xmlKeyInfo = new KeyInfo(document);
      xmlKeyInfo.addKeyName(keyInfo.getKeyId());
      encryptedDataElement.setKeyInfo(xmlKeyInfo);

      // If the path matches nothing, the loop does not run and the document is returned as it was
      // parsed.
      NodeList elementsToEncrypt = XMLUtils.getElements(elementPath, document);
      for (int i = 0; i < elementsToEncrypt.getLength(); i++) {
        Element item = (Element) elementsToEncrypt.item(i);
        xmlCipher.doFinal(document, item, encryptContent);
      }

      return new ByteArrayInputStream(XMLUtils.createXmlUsing(document));
    } catch (ModuleException e) {
      // A ModuleException is rethrown as it is, so errors raised below keep their own type instead
      // of being wrapped as ENCRYPTION.
      throw e;
    } catch (Exception e) {
      throw new ModuleException(createStaticMessage("Could not encrypt data"), ENCRYPTION, e);
    }
  }

  /**
   * With a blank elementPath, every EncryptedData in the xmlenc namespace is decrypted. Otherwise
   * only the elements the path selects are decrypted, and each of them must be an EncryptedData.
   */
  @Override
  public InputStream decrypt(InputStream content, String elementPath) {
    try {
      getXMLSignatureFactory();
      Document document = XMLUtils.documentBasedOnThe(content);

      Key symmetricKey = keyInfo.getSymmetricKey(config.getKeystore());
      // No algorithm is given here, so this cipher can only decrypt; the algorithm is taken from
      // the EncryptionMethod inside each EncryptedData.
      XMLCipher xmlCipher = XMLCipher.getInstance();
      xmlCipher.init(XMLCipher.DECRYPT_MODE, symmetricKey);

      NodeList elementsToDecrypt = isBlank(elementPath)
          ? document.getElementsByTagNameNS("http://www.w3.org/2001/04/xmlenc#", "EncryptedData")
          : XMLUtils.getElements(elementPath, document);

      // The count is taken up front. The tag-name list is live: each decrypted EncryptedData drops
      // out of it, and the next one shifts to index 0. The elementPath list stays as it was found.
      int numberOfElements = elementsToDecrypt.getLength();
      for (int i = 0; i < numberOfElements; i++) {
        Element item = (Element) elementsToDecrypt.item(isBlank(elementPath) ? 0 : i);
        // Any selected element that is not an xmlenc EncryptedData stops the whole call. This
        // MuleRuntimeException is not a ModuleException, so the catch below wraps it as a
        // DECRYPTION error.
        if (!item.getLocalName().equals("EncryptedData")
            || !item.getNamespaceURI().equals("http://www.w3.org/2001/04/xmlenc#")) {
          throw new MuleRuntimeException(createStaticMessage("Trying to decrypt a non encrypted element. " +
              "Invalid elementPath"));
        }
        xmlCipher.doFinal(document, item);
      }

      return new ByteArrayInputStream(XMLUtils.createXmlUsing(document));
    } catch (ModuleException e) {
      throw e;
    } catch (Exception e) {
      throw new ModuleException(createStaticMessage("Could not decrypt data"), DECRYPTION, e);
    }
  }


  /**
   * Fails with PARAMETERS for every input, and content is never read; validate below behaves the
   * same way.
   */
  @Override
  public InputStream sign(InputStream content, XmlSignDigestAlgorithm digestAlgorithm,
                          XmlCanonicalizationAlgorithm canonicalizationAlgorithm, XmlSignatureType type, String elementPath) {
    throw new ModuleException(createStaticMessage("XML signature is not available for symmetric keys, use an asymmetric one instead."),
                              PARAMETERS);
  }

  @Override
  public boolean validate(InputStream content, String elementPath) {
    throw new ModuleException(createStaticMessage("XML signature validation is not available for symmetric keys, use an asymmetric one instead."),
                              PARAMETERS);
  }
}

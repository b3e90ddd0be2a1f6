package com.garletia.modules.cryptography.internal.xml;

import com.garletia.modules.cryptography.api.jce.config.JceAsymmetricKeyInfo;
import com.garletia.modules.cryptography.api.jce.config.JceKeyInfo;
import com.garletia.modules.cryptography.api.jce.config.JceSymmetricKeyInfo;
import com.garletia.modules.cryptography.api.xml.config.EphemeralKeyInfo;
import com.garletia.modules.cryptography.api.xml.config.XmlCanonicalizationAlgorithm;
import com.garletia.modules.cryptography.api.xml.config.XmlEncryptionAlgorithm;
import com.garletia.modules.cryptography.api.xml.config.XmlSignDigestAlgorithm;
import com.garletia.modules.cryptography.api.xml.config.XmlSignatureType;
import com.garletia.modules.cryptography.internal.errors.CryptoErrors;
import com.garletia.modules.cryptography.internal.errors.DecryptionErrorTypeProvider;
import com.garletia.modules.cryptography.internal.errors.EncryptionErrorTypeProvider;
import com.garletia.modules.cryptography.internal.errors.ParametersErrorTypeProvider;
import com.garletia.modules.cryptography.internal.errors.SignatureErrorTypeProvider;
import com.garletia.modules.cryptography.internal.errors.ValidationErrorTypeProvider;
import com.garletia.modules.cryptography.internal.jce.config.JceConfiguration;
import com.garletia.modules.cryptography.internal.jce.config.JceKeySelection;
import com.garletia.modules.cryptography.internal.xml.impl.XmlAsymmetricKeyImpl;
import com.garletia.modules.cryptography.internal.xml.impl.XmlKeyImpl;
import com.garletia.modules.cryptography.internal.xml.impl.XmlSymmetricKeyImpl;

import java.io.InputStream;

import org.mule.runtime.api.i18n.I18nMessageFactory;
import org.mule.runtime.api.meta.model.operation.ExecutionType;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.execution.Execution;
import org.mule.runtime.extension.api.annotation.param.Config;
import org.mule.runtime.extension.api.annotation.param.Content;
import org.mule.runtime.extension.api.annotation.param.MediaType;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.mule.runtime.extension.api.annotation.param.stereotype.Validator;
import org.mule.runtime.extension.api.exception.ModuleException;

/**
 * Mule operations for XML encryption, decryption, signing and signature validation. Each call
 * resolves the key from the key selection and config, then hands the work to a symmetric or
 * asymmetric key implementation built for that call.
 */
public class XmlOperations {

  /**
   * Uses the specified cryptography configuration to encrypt input XML using the specified algorithm.
   *
   * @param config Configuration to be used.
   * @param content Message to be encrypted.
   * @param algorithm Algorithm to be used in encryption. Default is "AES_CBC".
   * @param elementPath XPath to the element to be encrypted.
   * @param encryptContent When an element is specified, whether to encrypt the content of the element or the whole element.
   * @return Encrypted XML document.
   */
  @MediaType("application/xml")
  @Throws({EncryptionErrorTypeProvider.class,
      ParametersErrorTypeProvider.class})
  @Execution(ExecutionType.CPU_INTENSIVE)
  public InputStream xmlEncrypt(@Config JceConfiguration config,
                                @Content InputStream content,
                                @Optional(defaultValue = "AES_CBC") XmlEncryptionAlgorithm algorithm,
                                @Optional String elementPath,
                                @Optional(
                                    defaultValue = "true") @Summary("Encrypt the XML element or its content, if false the whole XML element is encrypted.") boolean encryptContent,
                                @ParameterGroup(
                                    name = "Key selection") JceKeySelection keySelection,
                                @ParameterGroup(
                                    name = "Ephemeral key") EphemeralKeyInfo ephemeralKeyInfo) {
    // Encryption is the only operation that passes ephemeral key settings. Only the asymmetric
    // implementation receives them; with a symmetric key they go unused.
    return createKeyImplFor(config, keySelection.getKeyInfo(config), ephemeralKeyInfo)
        .encrypt(content, algorithm, elementPath, encryptContent);
  }

  /**
   * Uses the specified cryptography configuration to decrypt input XML.
   *
   * @param config Configuration to be used.
   * @param content XML document to be decrypted.
   * @param elementPath XPath to the element to be decrypted.
   * @return Decrypted XML document.
   */
  @MediaType("application/xml")
  @Throws({DecryptionErrorTypeProvider.class,
      ParametersErrorTypeProvider.class})
  @Execution(ExecutionType.CPU_INTENSIVE)
  public InputStream xmlDecrypt(@Config JceConfiguration config,
                                @Content @Optional(
                                    defaultValue = "#[payload]") InputStream content,
                                @Optional String elementPath,
                                @ParameterGroup(
                                    name = "Key selection") JceKeySelection keySelection) {
    // Decryption has no ephemeral key settings, so an asymmetric implementation is built with a
    // null ephemeral key info. When content is omitted, the message payload is decrypted.
    return createKeyImplFor(config, keySelection.getKeyInfo(config)).decrypt(content, elementPath);
  }

  /**
   * Uses the specified cryptography configuration to sign input XML.
   *
   * @param config Configuration to be used.
   * @param content Message to be signed.
   * @param digestAlgorithm Digest algorithm.
   * @param canonicalizationAlgorithm Canonicalization algorithm.
   * @param type Envelope specifies that the element containing the signature is an ancestor of the data being signed.
   *             Enveloped specifies that the element containing the signature is an parent of the data being signed.
   *             Detached specifies that the element containing the signature is a sibling of the data being signed.
   * @param elementPath Reference to the signed data element.
   * @param keySelection Key selection.
   * @return The XML with the signature.
   */
  @MediaType("application/xml")
  @Throws({SignatureErrorTypeProvider.class, ParametersErrorTypeProvider.class})
  @Execution(ExecutionType.CPU_INTENSIVE)
  public InputStream xmlSign(@Config JceConfiguration config, @Content InputStream content,
                             @Optional(defaultValue = "SHA256") XmlSignDigestAlgorithm digestAlgorithm,
                             @Optional(defaultValue = "EXCLUSIVE") XmlCanonicalizationAlgorithm canonicalizationAlgorithm,
                             @Optional(
                                 defaultValue = "ENVELOPED") XmlSignatureType type,
                             @Optional String elementPath, @ParameterGroup(
                                 name = "Key selection") JceKeySelection keySelection) {
    // Signing builds the same key implementation as decryption, without ephemeral key settings.
    // The digest, canonicalization and signature type defaults come from the parameter annotations
    // above.
    return createKeyImplFor(config, keySelection.getKeyInfo(config)).sign(content, digestAlgorithm,
                                                                          canonicalizationAlgorithm, type,
                                                                          elementPath);
  }

  /**
   * Validates an XML digital signature.
   *
   * @param config Configuration to be used.
   * @param content Signed XML document.
   * @param elementPath Reference to the signed data element.
   * @param keySelection Key selection.
   * @param useInlineCertificateIfPresent Use inline defined certificate if found
   */
  @Validator
  @Throws({ValidationErrorTypeProvider.class, ParametersErrorTypeProvider.class})
  @Execution(ExecutionType.CPU_INTENSIVE)
  public void xmlValidate(@Config JceConfiguration config, @Content InputStream content,
                          @Optional String elementPath,
                          @ParameterGroup(
                              name = "Key selection") JceKeySelection keySelection,
                          @Optional @Summary("Use inline defined certificate if found") boolean useInlineCertificateIfPresent) {

    // Validation needs its own factory because the asymmetric variant takes the inline-certificate
    // flag in place of ephemeral key settings. A symmetric key never receives the flag.
    final boolean isVerified =
        createValidatingKeyImplFor(config, keySelection.getKeyInfo(config), useInlineCertificateIfPresent)
            .validate(content, elementPath);

    // A false result becomes a VALIDATION module error. The operation therefore either returns
    // normally or throws, and never reports a failed check through a return value.
    if (!isVerified) {
      throw new ModuleException(I18nMessageFactory.createStaticMessage("XML signature verification failed"),
                                CryptoErrors.VALIDATION);
    }
  }

  /**
   * The casts rely on isSymmetric matching the concrete key info type; a mismatch fails with
   * ClassCastException.
   */
  private static XmlKeyImpl createValidatingKeyImplFor(JceConfiguration config, JceKeyInfo keyInfo,
                                                       boolean useCertificate) {
    return keyInfo.isSymmetric()
        ? new XmlSymmetricKeyImpl(config, (JceSymmetricKeyInfo) keyInfo)
        : new XmlAsymmetricKeyImpl(config, (JceAsymmetricKeyInfo) keyInfo, useCertificate);
  }

  /**
   * Used by operations without ephemeral key settings; passes null in their place.
   */
  private static XmlKeyImpl createKeyImplFor(JceConfiguration config, JceKeyInfo keyInfo) {
    return createKeyImplFor(config, keyInfo, null);
  }

  /**
   * Same symmetric/asymmetric dispatch as createValidatingKeyImplFor, but the asymmetric
   * implementation receives the ephemeral key info, which may be null.
   */
  private static XmlKeyImpl createKeyImplFor(JceConfiguration config, JceKeyInfo keyInfo, EphemeralKeyInfo ephemeralKeyInfo) {
    return keyInfo.isSymmetric()
        ? new XmlSymmetricKeyImpl(config, (JceSymmetricKeyInfo) keyInfo)
        : new XmlAsymmetricKeyImpl(config, (JceAsymmetricKeyInfo) keyInfo, ephemeralKeyInfo);
  }

}

/*
 * Exposes JCE encryption, decryption, signing and validation as operations, either with a key from
 * the configuration or with a password (PBE). The class has no fields: each call resolves its key
 * and builds a new key implementation, so calls share no state. keyImplFor picks a symmetric or
 * asymmetric implementation from the selected key info. The PBE operations build a JcePbeImpl from
 * the password, salt, iteration count and algorithm. Both validate operations turn the boolean
 * result into a VALIDATION error through verified, so a failed check throws instead of returning.
 */
package com.garletia.modules.cryptography.internal.jce;

import com.garletia.modules.cryptography.api.jce.config.JceAsymmetricKeyInfo;
import com.garletia.modules.cryptography.api.jce.config.JceKeyInfo;
import com.garletia.modules.cryptography.api.jce.config.JceSymmetricKeyInfo;
import com.garletia.modules.cryptography.internal.errors.CryptoErrors;
import com.garletia.modules.cryptography.internal.errors.DecryptionErrorTypeProvider;
import com.garletia.modules.cryptography.internal.errors.EncryptionErrorTypeProvider;
import com.garletia.modules.cryptography.internal.errors.ParametersErrorTypeProvider;
import com.garletia.modules.cryptography.internal.errors.SignatureErrorTypeProvider;
import com.garletia.modules.cryptography.internal.errors.ValidationErrorTypeProvider;
import com.garletia.modules.cryptography.internal.jce.config.JceConfiguration;
import com.garletia.modules.cryptography.internal.jce.config.JceEncryptionKeyAlgorithmSelection;
import com.garletia.modules.cryptography.internal.jce.config.JceKeySelection;
import com.garletia.modules.cryptography.internal.jce.impl.JceAsymmetricKeyImpl;
import com.garletia.modules.cryptography.internal.jce.impl.JceKeyImpl;
import com.garletia.modules.cryptography.internal.jce.impl.JcePbeImpl;
import com.garletia.modules.cryptography.internal.jce.impl.JceSymmetricKeyImpl;
import com.garletia.modules.cryptography.internal.jce.provider.PbeEncryptionAlgorithmValueProvider;
import com.garletia.modules.cryptography.internal.jce.provider.PbeSignatureAlgorithmValueProvider;

import java.io.InputStream;

import org.mule.runtime.api.i18n.I18nMessageFactory;
import org.mule.runtime.api.meta.model.operation.ExecutionType;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.execution.Execution;
import org.mule.runtime.extension.api.annotation.param.Config;
import org.mule.runtime.extension.api.annotation.param.Content;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.Password;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.mule.runtime.extension.api.annotation.param.stereotype.Validator;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.mule.sdk.api.annotation.values.OfValues;

/**
 * Operations for JCE encryption, decryption, signing and validation, with a key of the configuration or with
 * a password (PBE). Each call builds the key implementation it needs.
 */
public class JceOperations {

  @Throws({EncryptionErrorTypeProvider.class, ParametersErrorTypeProvider.class})
  @Execution(ExecutionType.CPU_INTENSIVE)
  public InputStream jceEncrypt(@Config JceConfiguration config, @Content InputStream content,
                                @ParameterGroup(name = "Algorithm") JceEncryptionKeyAlgorithmSelection algorithmSelection,
                                @ParameterGroup(name = "Key selection") JceKeySelection keySelection) {
    // The cipher string comes from the algorithm selection group, not from the key. JceTest gets a
    // PARAMETERS error when it passes an unknown mode such as "AES/XYZ/NoPadding" as the cipher.
    return keyImplFor(config, keySelection).encrypt(content, algorithmSelection.getCipher());
  }

  @Throws({DecryptionErrorTypeProvider.class, ParametersErrorTypeProvider.class})
  @Execution(ExecutionType.CPU_INTENSIVE)
  public InputStream jceDecrypt(@Config JceConfiguration config, @Content InputStream content,
                                @ParameterGroup(name = "Algorithm") JceEncryptionKeyAlgorithmSelection algorithmSelection,
                                @ParameterGroup(name = "Key selection") JceKeySelection keySelection) {
    // Decryption only works with the algorithm selection and key selection used for encryption. In
    // JceTest, RSA ciphertext made with one key pair fails with DECRYPTION when it is decrypted
    // with another.
    return keyImplFor(config, keySelection).decrypt(content, algorithmSelection.getCipher());
  }

  @Throws(SignatureErrorTypeProvider.class)
  @Execution(ExecutionType.CPU_INTENSIVE)
  public String jceSign(@Config JceConfiguration config, @Content InputStream content,
                        @Summary("A Mac algorithm for a symmetric key, a Signature algorithm for a key pair.") String algorithm,
                        @ParameterGroup(name = "Key selection") JceKeySelection keySelection) {
    // The signature is returned as a String, which jceValidate later takes as its expected
    // argument.
    return keyImplFor(config, keySelection).sign(content, algorithm);
  }

  @Validator
  @Throws(ValidationErrorTypeProvider.class)
  @Execution(ExecutionType.CPU_INTENSIVE)
  public void jceValidate(@Config JceConfiguration config, @Content InputStream value, String expected,
                          @Summary("A Mac algorithm for a symmetric key, a Signature algorithm for a key pair.") String algorithm,
                          @ParameterGroup(name = "Key selection") JceKeySelection keySelection) {
    // validate reports a mismatch as false, and verified turns that into a VALIDATION error.
    verified(keyImplFor(config, keySelection).validate(value, expected, algorithm));
  }

  @Throws({EncryptionErrorTypeProvider.class, ParametersErrorTypeProvider.class})
  @Execution(ExecutionType.CPU_INTENSIVE)
  public InputStream jceEncryptPbe(@Content InputStream content,
                                   @OfValues(PbeEncryptionAlgorithmValueProvider.class) String algorithm,
                                   @Password String password, @Optional String salt,
                                   @Optional(defaultValue = "0") int iterationCount) {
    // The algorithm is given both to the constructor and to encrypt. salt may be null here, and
    // JceTest expects PARAMETERS when PBEWithHmacSHA256AndAES_256 is used without a salt.
    return new JcePbeImpl(password, salt, iterationCount, algorithm).encrypt(content, algorithm);
  }

  @Throws({DecryptionErrorTypeProvider.class, ParametersErrorTypeProvider.class})
  @Execution(ExecutionType.CPU_INTENSIVE)
  public InputStream jceDecryptPbe(@Content InputStream content,
                                   @OfValues(PbeEncryptionAlgorithmValueProvider.class) String algorithm,
                                   @Password String password, @Optional String salt,
                                   @Optional(defaultValue = "0") int iterationCount) {
    // Only the password, salt, iteration count and algorithm used for encryption recover the
    // plaintext. In JceTest, a wrong password gives DECRYPTION.
    return new JcePbeImpl(password, salt, iterationCount, algorithm).decrypt(content, algorithm);
  }

  @Throws(SignatureErrorTypeProvider.class)
  @Execution(ExecutionType.CPU_INTENSIVE)
  public String jceSignPbe(@Content InputStream content, @OfValues(PbeSignatureAlgorithmValueProvider.class) String algorithm,
                           @Password String password, @Optional String salt,
                           @Optional(defaultValue = "0") int iterationCount) {
    // The algorithm comes from the signature value provider, for example "PBEWithHmacSHA256" in
    // JceTest, not from the encryption list.
    return new JcePbeImpl(password, salt, iterationCount, algorithm).sign(content, algorithm);
  }

  @Validator
  @Throws(ValidationErrorTypeProvider.class)
  @Execution(ExecutionType.CPU_INTENSIVE)
  public void jceValidatePbe(@Content InputStream value, String expected,
                             @OfValues(PbeSignatureAlgorithmValueProvider.class) String algorithm,
                             @Password String password, @Optional String salt,
                             @Optional(defaultValue = "0") int iterationCount) {
    // The impl is rebuilt from the same four inputs as in jceSignPbe, so a wrong password produces
    // a different result and fails with VALIDATION.
    verified(new JcePbeImpl(password, salt, iterationCount, algorithm).validate(value, expected, algorithm));
  }

  /**
   * Common to both validate operations. The error type is CryptoErrors.VALIDATION, which the tests
   * compare by identity.
   */
  private static void verified(boolean valid) {
    if (!valid) {
      throw new ModuleException(I18nMessageFactory.createStaticMessage("Signature verification failed"), CryptoErrors.VALIDATION);
    }
  }

  /**
   * getKeyInfo resolves the keyId against the configuration, and JceTest gets MISSING_KEY for an
   * unknown one. The casts rely on isSymmetric: a key info that reports symmetric must be a
   * JceSymmetricKeyInfo, and any other must be a JceAsymmetricKeyInfo, or a ClassCastException
   * results.
   */
  private static JceKeyImpl keyImplFor(JceConfiguration config, JceKeySelection keySelection) {
    JceKeyInfo keyInfo = keySelection.getKeyInfo(config);
    return keyInfo.isSymmetric()
        ? new JceSymmetricKeyImpl(config, (JceSymmetricKeyInfo) keyInfo)
        : new JceAsymmetricKeyImpl(config, (JceAsymmetricKeyInfo) keyInfo);
  }
}

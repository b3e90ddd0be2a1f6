/*
 * Adapts the platform JCE encrypter to password-based encryption by supplying PBE parameters drawn
 * from a key spec. The base class builds the cipher and asks getAlgorithmParameterSpec for its
 * parameters, passing in the IV. This subclass wraps that IV with a salt and an iteration count
 * taken from the spec, and falls back to fixed defaults when either is absent.
 */
package com.garletia.modules.cryptography.internal.jce.encrypter;

import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.mule.encryption.jce.JCEEncrypter;
import org.mule.encryption.key.EncryptionKeyFactory;

public class JCEPbeEncryptor extends JCEEncrypter {

  private final PBEKeySpec pbeKeySpec;
  public static final String DEFAULT_SALT_VALUE = "12345678";
  public static final Integer DEFAULT_ITERATION_COUNT_VALUE = 20;

  public JCEPbeEncryptor(String algorithm,
                         EncryptionKeyFactory encryptionKeyFactory,
                         PBEKeySpec pbeKeySpec) {
    // Passes a null provider name on to the full constructor.
    this(algorithm, null, encryptionKeyFactory, pbeKeySpec);
  }

  public JCEPbeEncryptor(String algorithm, String providerName,
                         EncryptionKeyFactory encryptionKeyFactory,
                         PBEKeySpec pbeKeySpec) {
    super(algorithm, providerName, encryptionKeyFactory);
    this.pbeKeySpec = pbeKeySpec;
  }

  @Override
  protected AlgorithmParameterSpec getAlgorithmParameterSpec(IvParameterSpec ivParam) {
    // A missing salt or an iteration count of zero is replaced by a default. For example, a spec
    // with no salt and a count of 0 yields the default salt's bytes in the platform charset and 20
    // iterations.
    return new PBEParameterSpec(pbeKeySpec.getSalt() != null ? pbeKeySpec.getSalt() : DEFAULT_SALT_VALUE.getBytes(),
                                pbeKeySpec.getIterationCount() != 0 ? pbeKeySpec.getIterationCount() : DEFAULT_ITERATION_COUNT_VALUE,
                                ivParam);
  }

}

/*
 * Lets the user pick the encryption algorithm either as a free-form cipher string or as a
 * predefined algorithm, and the runtime requires exactly one of the two.
 */
package com.garletia.modules.cryptography.internal.jce.config;

import com.garletia.modules.cryptography.api.jce.config.JceEncryptionKeyAlgorithm;

import org.mule.runtime.extension.api.annotation.param.ExclusiveOptionals;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;

@ExclusiveOptionals(isOneRequired = true)
public class JceEncryptionKeyAlgorithmSelection {

  /**
   * The JCE algorithm to be used.
   */
  @Parameter
  @Optional
  private String cipher;

  /**
   * The JCE algorithm to be used.
   */
  @Parameter
  @Optional
  private JceEncryptionKeyAlgorithm algorithm;

  /**
   * An explicit cipher string wins; otherwise the cipher comes from the predefined algorithm,
   * which the one-required rule leaves set in that case.
   */
  public String getCipher() {
    if (cipher != null) {
      return cipher;
    }

    return algorithm.getCipher();
  }

  /**
   * Returns null when the choice was made through the cipher string.
   */
  public JceEncryptionKeyAlgorithm getAlgorithm() {
    return algorithm;
  }

}

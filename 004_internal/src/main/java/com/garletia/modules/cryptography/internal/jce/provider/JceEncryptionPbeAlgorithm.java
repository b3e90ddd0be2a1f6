/*
 * Lists the password-based encryption algorithm names. Each constant is spelled as the full
 * algorithm name, so renaming a constant changes the name that is produced.
 */
package com.garletia.modules.cryptography.internal.jce.provider;

/**
 * Each name matches the parser's PBEWith&lt;digest&gt;And&lt;cipher&gt; form.
 */
public enum JceEncryptionPbeAlgorithm {
  PBEWithMD5AndDES,
  PBEWithMD5AndTripleDES,
  PBEWithSHA1AndDESede,
  PBEWithSHA1AndRC2_40,
  PBEWithSHA1AndRC2_128,
  PBEWithSHA1AndRC4_40,
  PBEWithSHA1AndRC4_128,
  /**
   * The ten AES entries pair five HMAC digests with a 128 bit key and then with a 256 bit key.
   */
  PBEWithHmacSHA1AndAES_128,
  PBEWithHmacSHA224AndAES_128,
  PBEWithHmacSHA256AndAES_128,
  PBEWithHmacSHA384AndAES_128,
  PBEWithHmacSHA512AndAES_128,
  PBEWithHmacSHA1AndAES_256,
  PBEWithHmacSHA224AndAES_256,
  PBEWithHmacSHA256AndAES_256,
  PBEWithHmacSHA384AndAES_256,
  PBEWithHmacSHA512AndAES_256;

}

/*
 * FIPS PBE encryption choices; the parser splits each into KDF, AES key size, mode and padding.
 */
package com.garletia.modules.cryptography.internal.jce.provider;

public enum JceEncryptionPbeFIPSAlgorithm
{
  PBKDF2withHmacSHA224__AES128__CBC__PKCS5Padding,
  PBKDF2withHmacSHA256__AES256__CBC__PKCS5Padding,
  PBKDF2withHmacSHA384__AES256__CBC__PKCS5Padding,
  PBKDF2withHmacSHA512__AES256__CBC__PKCS5Padding;

}

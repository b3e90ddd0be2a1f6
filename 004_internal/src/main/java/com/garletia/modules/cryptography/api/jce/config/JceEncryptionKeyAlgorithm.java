package com.garletia.modules.cryptography.api.jce.config;

/**
 * Key algorithms for JCE encryption; getCipher() gives the cipher transformation.
 */
public enum JceEncryptionKeyAlgorithm {
  AES("AES/CBC/PKCS5Padding"),
  Blowfish("Blowfish/CBC/PKCS5Padding"),
  DES("DES/CBC/PKCS5Padding"),
  DESede("DESede/CBC/PKCS5Padding"),
  RSA("RSA/ECB/PKCS1Padding");

  private final String cipher;

  JceEncryptionKeyAlgorithm(String cipher) {
    this.cipher = cipher;
  }

  public String getCipher() {
    return cipher;
  }
}

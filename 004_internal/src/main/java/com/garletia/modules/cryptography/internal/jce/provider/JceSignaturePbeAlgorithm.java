/*
 * Key-derivation names only; the parser reads each as Sun-style without a cipher.
 */
package com.garletia.modules.cryptography.internal.jce.provider;

public enum JceSignaturePbeAlgorithm
{
  HmacPBESHA1,
  PBEWithHmacSHA1,
  PBEWithHmacSHA224,
  PBEWithHmacSHA256,
  PBEWithHmacSHA384,
  PBEWithHmacSHA512;

}

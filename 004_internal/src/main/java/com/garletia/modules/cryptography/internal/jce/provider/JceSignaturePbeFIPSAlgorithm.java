/*
 * FIPS key-derivation names; the parser reads each as KDF-only, not Sun-style.
 */
package com.garletia.modules.cryptography.internal.jce.provider;

public enum JceSignaturePbeFIPSAlgorithm
{
  PBKDF2withHmacSHA224,
  PBKDF2withHmacSHA256,
  PBKDF2withHmacSHA384,
  PBKDF2withHmacSHA512;

}

package com.garletia.modules.cryptography.api.jce.config;

/**
 * Keystore formats; the name is the Java keystore type.
 */
public enum JceKeystoreType {
  JKS, JCEKS, PKCS12, BCFKS
}

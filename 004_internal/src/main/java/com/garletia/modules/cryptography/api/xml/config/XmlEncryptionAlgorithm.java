package com.garletia.modules.cryptography.api.xml.config;

/**
 * Data encryption algorithms of XML encryption; the URI follows from the key size.
 */
public enum XmlEncryptionAlgorithm {
  AES_CBC, AES_GCM, TRIPLEDES
}

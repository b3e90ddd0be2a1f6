package com.garletia.modules.saml.api.signature.store;

/**
 * The kinds of store file; getName() gives the Java keystore type.
 */
public enum KeyStoreType {
  JKS("jks"), PKCS12("pkcs12"), JCEKS("jceks");

  private final String name;

  KeyStoreType(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}

package com.garletia.modules.azure.keyvault.internal.model;

/**
 * Type of key vault asset: secret or certificate.
 */
public enum KeyVaultAsset {
  /**
   * The lowercase value mirrors the asset segment of a property key. Parsing itself uses the
   * uppercased enum name.
   */
  SECRET("secret"), CERTIFICATE("certificate");

  private final String value;

  KeyVaultAsset(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }
}

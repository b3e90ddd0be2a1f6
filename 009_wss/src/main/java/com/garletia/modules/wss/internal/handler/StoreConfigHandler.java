/*
 * Converts keystore and truststore configurations into the Merlin property sets WSS4J reads to
 * build a Crypto. Only the path is always put; the other values are added only when non-null, so
 * Merlin falls back to its own defaults for the rest.
 */
package com.garletia.modules.wss.internal.handler;

import com.garletia.modules.wss.api.store.KeyStoreConfiguration;
import com.garletia.modules.wss.api.store.TrustStoreConfiguration;

import java.util.Properties;

public class StoreConfigHandler {

  private StoreConfigHandler() {}

  /**
   * Properties is a Hashtable, which rejects null values, so a null keystore path throws
   * NullPointerException; type, store password, alias and private key password are optional.
   */
  public static Properties getWssProperties(KeyStoreConfiguration keyStoreConfiguration) {
    Properties properties = new Properties();
    properties.put("org.apache.wss4j.crypto.merlin.keystore.file", keyStoreConfiguration.getPath());
    String type = keyStoreConfiguration.getType();
    if (type != null) {
      properties.put("org.apache.wss4j.crypto.merlin.keystore.type", type);
    }
    String password = keyStoreConfiguration.getPassword();
    if (password != null) {
      properties.put("org.apache.wss4j.crypto.merlin.keystore.password", password);
    }
    String alias = keyStoreConfiguration.getAlias();
    if (alias != null) {
      properties.put("org.apache.wss4j.crypto.merlin.keystore.alias", alias);
    }
    String keyPassword = keyStoreConfiguration.getKeyPassword();
    if (keyPassword != null) {
      properties.put("org.apache.wss4j.crypto.merlin.keystore.private.password", keyPassword);
    }
    return properties;
  }

  /**
   * Sets only the truststore file, type and password; as above, a null path throws
   * NullPointerException.
   */
  public static Properties getWssProperties(TrustStoreConfiguration trustStoreConfiguration) {
    Properties properties = new Properties();
    properties.put("org.apache.wss4j.crypto.merlin.truststore.file", trustStoreConfiguration.getPath());
    String type = trustStoreConfiguration.getType();
    if (type != null) {
      properties.put("org.apache.wss4j.crypto.merlin.truststore.type", type);
    }
    String password = trustStoreConfiguration.getPassword();
    if (password != null) {
      properties.put("org.apache.wss4j.crypto.merlin.truststore.password", password);
    }
    return properties;
  }
}

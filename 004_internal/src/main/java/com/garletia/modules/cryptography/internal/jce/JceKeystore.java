/*
 * Opens a keystore from a file path, or from the class path when no such file exists, and loads it
 * with the given type and password. It keeps the loaded KeyStore and offers an alias lookup and
 * the KeyStore itself.
 */
package com.garletia.modules.cryptography.internal.jce;

import com.garletia.modules.cryptography.api.jce.config.JceKeystoreType;
import com.garletia.modules.cryptography.internal.util.ResourceUtils;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;

/**
 * The keystore of a JCE configuration, loaded from a file or the class path.
 */
public class JceKeystore {

  private final KeyStore keyStore;

  public JceKeystore(String path, JceKeystoreType type, String password) throws Exception {
    // The enum constant's name is used as the JCA keystore type, so each constant must be spelled
    // like a type the provider accepts, such as PKCS12.
    keyStore = KeyStore.getInstance(type.name());
    try (InputStream in = ResourceUtils.getResourceAsStream(path, getClass())) {
      // ResourceUtils returns null when the path is null or matches neither a file nor a class
      // path resource.
      if (in == null) {
        throw new IllegalArgumentException(String.format("Keystore '%s' does not exist", path));
      }
      // A null password is passed on as a null char array rather than an empty one.
      keyStore.load(in, password == null ? null : password.toCharArray());
    }
  }

  public boolean keyExists(String alias) {
    try {
      return keyStore.containsAlias(alias);
    } catch (KeyStoreException e) {
      // KeyStoreException is turned into an unchecked exception, so callers of keyExists need no
      // checked exception handling.
      throw new IllegalStateException("The keystore is not loaded", e);
    }
  }

  /**
   * Returns the held instance itself, so changes a caller makes to it are seen by this object.
   */
  public KeyStore getUnderlyingKeyStore() {
    return keyStore;
  }
}

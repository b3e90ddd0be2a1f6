/*
 * Holds the pgp configuration shared by the PGP operations: two keyring file paths and a list of
 * key entries. On initialise it opens a PgpKeystore from the keyrings and indexes every key entry
 * by its key id. For each asymmetric entry it also resolves the key pair's fingerprint and
 * registers any passphrase with the keystore. Operations then look entries up by id and reach the
 * keystore through the getters, so initialise must run before either is used.
 */
package com.garletia.modules.cryptography.internal.pgp.config;

import com.garletia.modules.cryptography.api.pgp.config.PgpAsymmetricKeyInfo;
import com.garletia.modules.cryptography.api.pgp.config.PgpKeyInfo;
import com.garletia.modules.cryptography.internal.errors.CryptoErrors;
import com.garletia.modules.cryptography.internal.pgp.PgpKeystore;
import com.garletia.modules.cryptography.internal.pgp.PgpOperations;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.i18n.I18nMessageFactory;
import org.mule.runtime.api.lifecycle.Initialisable;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.api.meta.model.display.PathModel;
import org.mule.runtime.extension.api.annotation.Configuration;
import org.mule.runtime.extension.api.annotation.Operations;
import org.mule.runtime.extension.api.annotation.param.NullSafe;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.Path;
import org.mule.runtime.extension.api.exception.ModuleException;

/**
 * This class represents an extension configuration, values set in this class are commonly used across multiple
 * operations since they represent something core from the extension.
 */
@Configuration(name = "pgp")
@Operations(PgpOperations.class)
public class PgpConfiguration implements Initialisable {

  /**
   * Passed unchanged to the PgpKeystore constructor, as is the private keyring; both are optional.
   */
  @Parameter
  @Optional
  @Path(type = PathModel.Type.FILE, location = PathModel.Location.EMBEDDED)
  String publicKeyring;

  @Parameter
  @Optional
  @Path(type = PathModel.Type.FILE, location = PathModel.Location.EMBEDDED)
  String privateKeyring;

  /**
   * NullSafe makes the runtime supply an empty list when no entries are configured, so initialise
   * can iterate without a null check.
   */
  @Parameter
  @NullSafe
  @Optional
  List<PgpKeyInfo> pgpKeyInfos;

  private PgpKeystore pgpKeystore;

  /**
   * Maps key id to entry; a repeated id keeps the last entry in list order because put overwrites.
   */
  private Map<String, PgpKeyInfo> keyInfoMap;

  @Override
  public void initialise() throws InitialisationException {
    this.keyInfoMap = new HashMap<>();
    try {
      pgpKeystore = new PgpKeystore(publicKeyring, privateKeyring);
      pgpKeyInfos.forEach(keyInfo -> {
        keyInfoMap.put(keyInfo.getKeyId(), keyInfo);
        if (keyInfo instanceof PgpAsymmetricKeyInfo) {
          PgpAsymmetricKeyInfo asymmetricKeyInfo = (PgpAsymmetricKeyInfo) keyInfo;
          // If the identifier matches no key, initialisation fails with the identifier's toString
          // in the message, e.g. "key with principal 'x' was not found".
          Long fingerprint = pgpKeystore.getFingerprintFromIdentifier(asymmetricKeyInfo.getKeyPairIdentifier());
          if (fingerprint == null) {
            throw new MuleRuntimeException(I18nMessageFactory.createStaticMessage(asymmetricKeyInfo.getKeyPairIdentifier()
                .toString() + " was not found"));
          }
          // Passphrases are registered per fingerprint; an entry without a passphrase registers
          // nothing.
          if (asymmetricKeyInfo.getPassphrase() != null) {
            pgpKeystore.registerPassphrase(fingerprint, asymmetricKeyInfo.getPassphrase());
          }
        }
      });
    } catch (Exception e) {
      // Any failure, including the not-found error thrown inside the loop, surfaces as
      // InitialisationException; entries processed before it stay in the map.
      throw new InitialisationException(e, this);
    }
  }

  public PgpKeyInfo getKeyInfoFromId(String keyId) {
    PgpKeyInfo keyInfo = keyInfoMap.get(keyId);
    // An unknown id raises a MISSING_KEY error rather than returning null.
    if (keyInfo == null) {
      throw new ModuleException(I18nMessageFactory.createStaticMessage(String.format("Key with keyId '%s' was not found",
                                                                                     keyId)),
                                CryptoErrors.MISSING_KEY);
    }
    return keyInfo;
  }

  public PgpKeystore getKeystore() {
    return pgpKeystore;
  }
}

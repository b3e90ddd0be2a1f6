/*
 * Holds the JCE settings that the JCE and XML operations share, and on initialisation turns them
 * into a loaded keystore and a keyId lookup table. The runtime fills in the parameters and then
 * calls initialise. That method opens the keystore when a path is given, checks that each
 * asymmetric key's alias exists in it, and indexes every key definition by keyId. Operations then
 * read the keystore, the random-IV flag and the key definitions through the getters, and these
 * give usable results only after initialise has run.
 */
package com.garletia.modules.cryptography.internal.jce.config;

import com.garletia.modules.cryptography.api.jce.config.JceAsymmetricKeyInfo;
import com.garletia.modules.cryptography.api.jce.config.JceKeyInfo;
import com.garletia.modules.cryptography.api.jce.config.JceKeystoreType;
import com.garletia.modules.cryptography.internal.errors.CryptoErrors;
import com.garletia.modules.cryptography.internal.jce.JceKeystore;
import com.garletia.modules.cryptography.internal.jce.JceOperations;
import com.garletia.modules.cryptography.internal.util.CryptoUtils;
import com.garletia.modules.cryptography.internal.xml.XmlOperations;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.i18n.I18nMessageFactory;
import org.mule.runtime.api.lifecycle.Initialisable;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.api.meta.ExpressionSupport;
import org.mule.runtime.api.meta.model.display.PathModel;
import org.mule.runtime.extension.api.annotation.Configuration;
import org.mule.runtime.extension.api.annotation.Expression;
import org.mule.runtime.extension.api.annotation.Operations;
import org.mule.runtime.extension.api.annotation.param.NullSafe;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Path;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Configuration(name = "jce")
@Operations({JceOperations.class, XmlOperations.class})
public class JceConfiguration implements Initialisable {

  private static final Logger LOGGER = LoggerFactory.getLogger(JceConfiguration.class);

  /**
   * The keystore to define the JCE keys.
   */
  @Parameter
  @Optional
  @Path(type = PathModel.Type.FILE, location = PathModel.Location.EMBEDDED)
  @Summary("In FIPS environments, keystore format must be BCFKS.")
  String keystore;

  /**
   * The keystore format.
   */
  @Parameter
  @Summary("In FIPS environments, keystore format must be BCFKS.")
  JceKeystoreType type;

  /**
   * The keystore's password, if it has been used.
   */
  @Parameter
  @Optional
  String password;

  /**
   * The key definitions available to the operations, looked up by their keyId.
   */
  @Parameter
  @NullSafe
  @Optional
  List<JceKeyInfo> jceKeyInfos;

  /**
   * Configuration parameter indicating whether the operations should use random initialization vectors (IV) to protect the CBC
   * mode, and whether the decryption should assume IV is prepended to the ciphertext. Disabled by default.
   */
  @Parameter
  @Optional(defaultValue = "false")
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @DisplayName("Use random IVs")
  @Summary("Use random initial vectors (IVs) for CBC algorithms. "
      + "In case of decryption, it assumes IV is prepended on the ciphertext.")
  boolean useRandomIVs;

  // Stays null when no keystore path is configured; otherwise it is built once in initialise and
  // shared by every key that reads its private or public key from it.
  private JceKeystore jceKeystore;
  // Maps keyId to key definition and is filled in list order, so a later definition with a
  // duplicate keyId replaces the earlier one.
  private Map<String, JceKeyInfo> keyInfoMap;

  @Override
  public void initialise() throws InitialisationException {
    // Recreated on each call, so repeating initialise drops the entries from an earlier run.
    keyInfoMap = new HashMap<>();
    try {
      if (keystore != null) {
        jceKeystore = new JceKeystore(keystore, type, password);
      }
      jceKeyInfos
          .forEach(keyInfo -> {

                     // Only asymmetric definitions are checked against the keystore, and the check
                     // reads jceKeystore, so an asymmetric key needs a keystore path to be
                     // configured; symmetric definitions go straight into the map.
                     if (keyInfo instanceof JceAsymmetricKeyInfo) {
                       JceAsymmetricKeyInfo asymmetricKeyInfo = (JceAsymmetricKeyInfo) keyInfo;
                       if (!jceKeystore.keyExists(asymmetricKeyInfo.getAlias())) {
                         // Thrown unchecked out of the lambda and caught by the outer catch, so
                         // indexing stops at the first missing alias.
                         throw new MuleRuntimeException(
                                                        I18nMessageFactory.createStaticMessage("Key with alias '%s' was not found",
                                                                                               asymmetricKeyInfo.getAlias()));
                       }
                     }
                     keyInfoMap.put(keyInfo.getKeyId(), keyInfo);
                   }
          );

      // Only a warning: a JKS keystore still loads and is used in a FIPS environment.
      if (type.equals(JceKeystoreType.JKS) && CryptoUtils.isFipsEnabled()) {
        LOGGER.warn("JKS is not compliant with FIPS rules and should be avoided when working in a secure environment.");
      }
    } catch (Exception e) {
      // Any failure from loading the keystore, the alias check or the FIPS probe is reported as an
      // initialisation failure of this configuration.
      throw new InitialisationException(e, this);
    }
  }

  public JceKeystore getKeystore() {
    return jceKeystore;
  }

  public boolean getUseRandomIVs() {
    return useRandomIVs;
  }

  // A null or unknown keyId gives no entry in the map and so ends in a MISSING_KEY module error
  // instead of a null result.
  public JceKeyInfo getKeyInfoFromId(String keyId) {
    JceKeyInfo keyInfo = keyInfoMap.get(keyId);

    if (keyInfo == null) {
      throw new ModuleException(
                                I18nMessageFactory.createStaticMessage(String.format("Key with keyId '%s' was not found", keyId)),
                                CryptoErrors.MISSING_KEY);
    }
    return keyInfo;
  }
}

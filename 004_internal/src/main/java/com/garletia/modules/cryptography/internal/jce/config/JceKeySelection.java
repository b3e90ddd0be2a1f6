/*
 * Lets an operation name a key either by a keyId from the configuration or by an inline
 * definition, with exactly one required, and resolves that choice to a single key definition.
 */
package com.garletia.modules.cryptography.internal.jce.config;

import com.garletia.modules.cryptography.api.jce.config.JceKeyInfo;

import org.mule.runtime.extension.api.annotation.param.ExclusiveOptionals;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;

@ExclusiveOptionals(isOneRequired = true)
public class JceKeySelection {

  /**
   * The keyId of a key defined in the configuration
   */
  @Parameter
  @Optional
  private String keyId;

  /**
   * The JceKey configuration
   */
  @Parameter
  @Optional
  private JceKeyInfo jceKeyInfo;

  public String getKeyId() {
    return keyId;
  }

  public JceKeyInfo getJceKeyInfo() {
    return jceKeyInfo;
  }

  /**
   * A keyId takes precedence and is resolved through the configuration, so an unknown keyId fails
   * with MISSING_KEY. Otherwise the inline definition is returned as given.
   */
  public JceKeyInfo getKeyInfo(JceConfiguration config) {
    if (getKeyId() != null) {
      return config.getKeyInfoFromId(getKeyId());
    }

    return getJceKeyInfo();
  }
}

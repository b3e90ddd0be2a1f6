/*
 * Runtime exception the provider factory throws when neither the configuration nor the system
 * property supplies a vault name.
 */
package com.garletia.modules.azure.keyvault.internal.error;

import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.i18n.I18nMessage;

public class KeyVaultProviderException extends MuleRuntimeException {

  public KeyVaultProviderException(I18nMessage message) {
    super(message);
  }
}

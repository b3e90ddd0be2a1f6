/*
 * Seeds a named, non-persistent object store during startup with one marker Client entry. The
 * constructor takes the store name and a formatter registry key. configure registers this builder
 * as a custom service, and its initialise step then creates or fetches the store through the
 * injected manager. It stores a Client whose id is the formatter registry key, with an empty
 * secret and empty sets, under a fixed entry key. Any failure, checked or not, is rethrown as an
 * InitialisationException.
 */
package com.garletia.modules.oauth2.provider.formatter;

import com.garletia.modules.oauth2.provider.api.client.Client;
import com.garletia.modules.oauth2.provider.api.client.ClientType;

import java.io.Serializable;
import java.util.Collections;

import javax.inject.Inject;

import org.mule.runtime.api.config.custom.ServiceConfigurator;
import org.mule.runtime.api.lifecycle.Initialisable;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.api.store.ObjectStore;
import org.mule.runtime.api.store.ObjectStoreManager;
import org.mule.runtime.api.store.ObjectStoreSettings;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.api.config.ConfigurationBuilder;
import org.mule.runtime.core.api.config.ConfigurationException;

public class CustomKeyConfigurationBuilder implements ConfigurationBuilder, Initialisable {

  @Inject
  ObjectStoreManager manager;
  private String objectStoreName;
  private String formatterRegistryKey;

  public CustomKeyConfigurationBuilder(String objectStoreName, String formatterRegistryKey) {
    this.objectStoreName = objectStoreName;
    this.formatterRegistryKey = formatterRegistryKey;
  }

  @Override
  public void addServiceConfigurator(ServiceConfigurator serviceConfigurator) {}

  @Override
  public void configure(MuleContext muleContext) throws ConfigurationException {
    // Registering this object as a custom service is what gets the manager injected and initialise
    // called by the runtime.
    muleContext.getCustomizationService().registerCustomServiceImpl("ObjecStorePreLoader", this);
  }

  @Override
  public void initialise() throws InitialisationException {
    try {
      ObjectStore store = manager.getOrCreateObjectStore(objectStoreName,
                                                         ObjectStoreSettings.builder().persistent(false).build());
      store.store("useCustomKeyFormatterForClientStore", coordinatesClient());
    } catch (Throwable e) {
      throw new InitialisationException(e, this);
    }
  }

  /**
   * Carries the formatter registry key as the client id, so whatever reads this entry can resolve
   * the formatter from it.
   */
  private Serializable coordinatesClient() {
    return new Client(formatterRegistryKey,
                      "", ClientType.CONFIDENTIAL, Collections.emptySet(), Collections.emptySet(),
                      Collections.emptySet());
  }
}

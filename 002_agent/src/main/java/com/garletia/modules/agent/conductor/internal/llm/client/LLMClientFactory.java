/*
 * Turns the LLM settings chosen on an operation into a client for that model. It hands the client
 * the injected extensions client and serializer, which the client takes to reach the model's
 * connector.
 */
package com.garletia.modules.agent.conductor.internal.llm.client;

import com.garletia.modules.agent.conductor.api.model.llm.LLMSettings;
import com.garletia.modules.agent.conductor.api.model.llm.einstein.EinsteinSettings;
import com.garletia.modules.agent.conductor.internal.llm.client.einstein.EinsteinClient;
import com.garletia.modules.agent.conductor.internal.serializer.LLMSerializer;

import javax.inject.Inject;

import org.mule.runtime.extension.api.client.ExtensionsClient;

/**
 * Builds the client of the LLM that the settings name.
 */
public class LLMClientFactory {

  @Inject
  private ExtensionsClient extensionsClient;

  @Inject
  private LLMSerializer serializer;

  public LLMClient getClient(LLMSettings settings) {
    // Einstein is the only settings type handled. Any other subtype, or null (instanceof is false
    // for null), falls through to the exception, whose message prints the settings.
    if (settings instanceof EinsteinSettings) {
      EinsteinSettings einstein = (EinsteinSettings) settings;
      return new EinsteinClient(einstein.getEinsteinConfigRef(), einstein.getModel(), extensionsClient, serializer);
    }
    throw new IllegalArgumentException("Unsupported LLM settings: " + settings);
  }
}

/*
 * Caches one LLMClient per config and closes it on disconnect. Validation always reports success
 * without contacting the model.
 */
package com.garletia.modules.agent.broker.internal.extension.connection;

import org.mule.runtime.api.connection.CachedConnectionProvider;
import org.mule.runtime.api.connection.ConnectionValidationResult;

/**
 * Provides one LLM client a config, closed on disconnect.
 */
public abstract class BaseConnectionProvider implements CachedConnectionProvider<LLMClient> {

  @Override
  public void disconnect(LLMClient client) {
    client.close();
  }

  @Override
  public ConnectionValidationResult validate(LLMClient client) {
    return ConnectionValidationResult.success();
  }
}

/*
 * Adapts the LLM client interface to the Einstein AI connector. Each reasoning request runs that
 * connector's chat prompt operation through the extensions client, then turns the streamed result
 * into an LLMOutput with the serializer. The config reference and the model settings are fixed at
 * construction and reused for every call.
 */
package com.garletia.modules.agent.conductor.internal.llm.client.einstein;

import com.garletia.modules.agent.conductor.api.model.llm.einstein.EinsteinModel;
import com.garletia.modules.agent.conductor.internal.llm.LLMOrchestrationRequest;
import com.garletia.modules.agent.conductor.internal.llm.client.LLMClient;
import com.garletia.modules.agent.conductor.internal.serializer.LLMSerializer;
import com.garletia.modules.agent.conductor.internal.state.model.LLMOutput;

import java.io.InputStream;
import java.util.concurrent.CompletableFuture;

import org.mule.runtime.extension.api.client.ExtensionsClient;

public class EinsteinClient implements LLMClient {

  private static final String EXTENSION_NAME = "Einstein AI";
  /**
   * Group name under which the connector receives the model name, probability and locale.
   */
  private static final String SETTINGS_PARAM_GROUP = "Additional properties";

  private final String configRef;
  private final EinsteinModel model;
  private final ExtensionsClient extensionsClient;
  private final LLMSerializer serializer;

  public EinsteinClient(String configRef, EinsteinModel model, ExtensionsClient extensionsClient, LLMSerializer serializer) {
    this.extensionsClient = extensionsClient;
    this.configRef = configRef;
    this.model = model;
    this.serializer = serializer;
  }

  @Override
  public CompletableFuture<LLMOutput> reasonNextStep(LLMOrchestrationRequest request) {
    // Runs asynchronously; if the connector call fails, the returned future completes
    // exceptionally and no parsing happens.
    return extensionsClient.execute(EXTENSION_NAME, "CHAT-answer-prompt", params -> params
        .withConfigRef(configRef)
        .withParameter("General", "prompt", request.getPrompt())
        .withParameter(SETTINGS_PARAM_GROUP, "modelApiName", model.getModelApiName())
        .withParameter(SETTINGS_PARAM_GROUP, "probability", model.getProbability())
        .withParameter(SETTINGS_PARAM_GROUP, "locale", model.getLocale()))
        .thenApply(result -> {
          // The operation output must be an InputStream; any other type fails the future with a
          // ClassCastException.
          return serializer.parseNextStep((InputStream) result.getOutput());
        });
  }
}

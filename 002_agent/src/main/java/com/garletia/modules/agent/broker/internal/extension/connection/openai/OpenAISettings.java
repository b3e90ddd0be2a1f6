/*
 * Connection parameters for the OpenAI model. modelName and apiKey are required, and apiKey is
 * masked as a password. The url and the sampling and length options are optional, so their getters
 * return null when they are not set.
 */
package com.garletia.modules.agent.broker.internal.extension.connection.openai;

import com.garletia.modules.agent.broker.api.model.llm.openai.OpenAIReasoningEffort;

import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.Password;

/**
 * The OpenAI model, where to reach it and how it answers.
 */
public class OpenAISettings {

  @Parameter
  private String modelName;

  @Parameter
  @Optional
  private String url;

  /**
   * Shown masked in the configuration as a password field.
   */
  @Parameter
  @Password
  private String apiKey;

  @Parameter
  @Optional
  private OpenAIReasoningEffort reasoningEffort;

  @Parameter
  @Optional
  private Double temperature;

  /**
   * A whole count, kept as Long like maxOutputTokens, so an unset value is null rather than zero.
   */
  @Parameter
  @Optional
  private Long topLogprobs;

  @Parameter
  @Optional
  private Double topP;

  @Parameter
  @Optional
  private Long maxOutputTokens;

  public String getModelName() {
    return modelName;
  }

  public String getUrl() {
    return url;
  }

  public String getApiKey() {
    return apiKey;
  }

  public OpenAIReasoningEffort getReasoningEffort() {
    return reasoningEffort;
  }

  public Double getTemperature() {
    return temperature;
  }

  public Long getTopLogprobs() {
    return topLogprobs;
  }

  public Double getTopP() {
    return topP;
  }

  public Long getMaxOutputTokens() {
    return maxOutputTokens;
  }
}

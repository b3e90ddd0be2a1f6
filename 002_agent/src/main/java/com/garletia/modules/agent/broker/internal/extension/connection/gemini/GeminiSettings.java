/*
 * Holds the Gemini connection settings as Mule extension parameters; only the model name and API
 * key are required. GeminiSession reads them on every request, and it adds an optional field to
 * the request only when that field is set.
 */
package com.garletia.modules.agent.broker.internal.extension.connection.gemini;

import com.garletia.modules.agent.broker.api.model.llm.gemini.GeminiThinkingLevel;

import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.Password;

public class GeminiSettings {

  @Parameter
  private String modelName;

  @Parameter
  @Optional
  private String url;

  /**
   * Marked as a password parameter so the Mule extension model treats it as sensitive.
   */
  @Parameter
  @Password
  private String apiKey;

  @Parameter
  @Optional
  private Integer thinkingBudget;

  @Parameter
  @Optional
  private GeminiThinkingLevel thinkingLevel;

  @Parameter
  @Optional
  private Float temperature;

  @Parameter
  @Optional
  private Float topP;

  /**
   * A primitive, so when it is not configured it is false, never null.
   */
  @Parameter
  @Optional
  private boolean responseLogprobs;

  @Parameter
  @Optional
  private Integer maxOutputTokens;

  public String getModelName() {
    return modelName;
  }

  public String getUrl() {
    return url;
  }

  public String getApiKey() {
    return apiKey;
  }

  public Integer getThinkingBudget() {
    return thinkingBudget;
  }

  public GeminiThinkingLevel getThinkingLevel() {
    return thinkingLevel;
  }

  public Float getTemperature() {
    return temperature;
  }

  public Float getTopP() {
    return topP;
  }

  public boolean getResponseLogprobs() {
    return responseLogprobs;
  }

  public Integer getMaxOutputTokens() {
    return maxOutputTokens;
  }
}

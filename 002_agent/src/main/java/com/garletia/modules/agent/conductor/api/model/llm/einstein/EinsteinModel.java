package com.garletia.modules.agent.conductor.api.model.llm.einstein;

import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;

/**
 * The Einstein model and its settings.
 */
public class EinsteinModel {

  @Parameter
  @Optional(defaultValue = "sfdc_ai__DefaultOpenAIGPT4OmniMini")
  private String modelApiName;

  @Parameter
  @Optional(defaultValue = "0.8")
  private String probability;

  @Parameter
  @Optional(defaultValue = "en_US")
  private String locale;

  public String getModelApiName() {
    return modelApiName;
  }

  public String getProbability() {
    return probability;
  }

  public String getLocale() {
    return locale;
  }
}

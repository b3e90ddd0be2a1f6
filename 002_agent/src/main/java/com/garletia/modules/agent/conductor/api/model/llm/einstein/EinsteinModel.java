/*
 * Groups the optional Einstein model settings into one parameter group: the model API name, a
 * probability and a locale. Each is kept as text and is null when not set.
 */
package com.garletia.modules.agent.conductor.api.model.llm.einstein;

import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;

/**
 * The Einstein model and its settings.
 */
public class EinsteinModel {

  @Parameter
  @Optional
  private String modelApiName;

  @Parameter
  @Optional
  private String probability;

  @Parameter
  @Optional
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

/*
 * Picks Einstein as the LLM for the conductor's loop. It holds a reference to a global Einstein
 * config plus the model group, and the client factory turns both into an Einstein client.
 */
package com.garletia.modules.agent.conductor.api.model.llm.einstein;

import com.garletia.modules.agent.conductor.api.model.llm.LLMSettings;

import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.reference.ConfigReference;

/**
 * Reasons with Einstein AI through a global Einstein config.
 */
public class EinsteinSettings extends LLMSettings {

  @Parameter
  @ConfigReference(namespace = "EINSTEIN_AI", name = "CONFIG")
  private String einsteinConfigRef;

  /**
   * This is a parameter group, so the model settings show as flat parameters under Model rather
   * than as one nested object.
   */
  @ParameterGroup(name = "Model")
  private EinsteinModel model;

  public String getEinsteinConfigRef() {
    return einsteinConfigRef;
  }

  public EinsteinModel getModel() {
    return model;
  }
}

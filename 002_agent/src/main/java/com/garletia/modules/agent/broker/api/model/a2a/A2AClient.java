package com.garletia.modules.agent.broker.api.model.a2a;

import com.garletia.modules.agent.broker.api.model.HeadersPropagationAware;

import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.reference.ConfigReference;

/**
 * An A2A agent offered to the loop as a tool, through a global A2A client config.
 */
public class A2AClient extends HeadersPropagationAware {

  @Parameter
  @ConfigReference(namespace = "A2A", name = "CLIENT")
  private String a2aClientConfigRef;

  public String getA2AClientConfigRef() {
    return a2aClientConfigRef;
  }
}

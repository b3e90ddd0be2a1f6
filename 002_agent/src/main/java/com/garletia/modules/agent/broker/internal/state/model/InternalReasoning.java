/*
 * Serializable pair of an id and a reasoning text, both set once by the constructor and exposed
 * only through getters.
 */
package com.garletia.modules.agent.broker.internal.state.model;

import java.io.Serializable;

public class InternalReasoning implements Serializable {

  private String id;

  private String reasoning;

  public InternalReasoning(String id, String reasoning) {
    this.id = id;
    this.reasoning = reasoning;
  }

  public String getId() {
    return id;
  }

  public String getReasoning() {
    return reasoning;
  }
}

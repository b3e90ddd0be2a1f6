/*
 * Serializable wrapper around a conversation id, set only through the constructor and never
 * changed.
 */
package com.garletia.modules.agent.broker.internal.state.model;

import java.io.Serializable;

public class Conversation implements Serializable {

  private String id;

  public Conversation(String id) {
    this.id = id;
  }

  public String getId() {
    return id;
  }
}

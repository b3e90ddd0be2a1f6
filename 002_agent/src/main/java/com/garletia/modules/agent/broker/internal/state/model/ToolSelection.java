/*
 * Serializable record of one tool call the LLM chose. It holds the call's id, the tool's id, the
 * input and the internal reasoning, and it may also hold the model's thought signature.
 */
package com.garletia.modules.agent.broker.internal.state.model;

import java.io.Serializable;

/**
 * A tool the LLM selected: the call's id, the tool's id and the input, with the reasoning behind it.
 */
public class ToolSelection implements Serializable, HasInternalReasoning {

  private final String selectionId;
  private final String toolId;
  /**
   * The only mutable field, so setInput can replace the input after the selection is made.
   */
  private String input;
  private final InternalReasoning internalReasoning;
  /**
   * Raw bytes from the model; the four-argument constructor leaves them null.
   */
  private final byte[] thoughtSignature;

  public ToolSelection(String selectionId, String toolId, String input, InternalReasoning internalReasoning) {
    this(selectionId, toolId, input, internalReasoning, null);
  }

  /**
   * The signature array is stored as passed, not copied.
   */
  public ToolSelection(String selectionId, String toolId, String input, InternalReasoning internalReasoning,
                       byte[] thoughtSignature) {
    this.selectionId = selectionId;
    this.toolId = toolId;
    this.input = input;
    this.internalReasoning = internalReasoning;
    this.thoughtSignature = thoughtSignature;
  }

  public String getSelectionId() {
    return selectionId;
  }

  public String getToolId() {
    return toolId;
  }

  public String getInput() {
    return input;
  }

  public void setInput(String input) {
    this.input = input;
  }

  @Override
  public InternalReasoning getInternalReasoning() {
    return internalReasoning;
  }

  /**
   * Returns the same array the object holds, so changes to it change this selection.
   */
  public byte[] getThoughtSignature() {
    return thoughtSignature;
  }
}

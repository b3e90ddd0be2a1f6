/*
 * Holds one tool call's outcome as fixed values: the text result, the selection that led to the
 * call, and the kind of tool that answered. The constructor sets all three once.
 */
package com.garletia.modules.agent.broker.internal.tool;

import java.io.Serializable;

import com.garletia.modules.agent.broker.internal.state.model.ToolSelection;

/**
 * What a tool gave back for a selection, as text.
 */
public class ToolResponse implements Serializable {

  private final String result;
  private final ToolSelection selection;
  private final ToolType toolType;

  public ToolResponse(String result, ToolSelection selection, ToolType toolType) {
    this.result = result;
    this.selection = selection;
    this.toolType = toolType;
  }

  public String getResult() {
    return result;
  }

  public ToolSelection getSelection() {
    return selection;
  }

  public ToolType getToolType() {
    return toolType;
  }
}

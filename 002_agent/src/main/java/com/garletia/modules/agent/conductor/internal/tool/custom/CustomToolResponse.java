package com.garletia.modules.agent.conductor.internal.tool.custom;

import com.garletia.modules.agent.conductor.internal.tool.ToolResponse;
import com.garletia.modules.agent.conductor.internal.tool.ToolType;

/**
 * Response for a custom tool's execution.
 */
public class CustomToolResponse extends ToolResponse {

  /**
   * Creates a new instance.
   *
   * @param result the result of the tool's execution
   */
  public CustomToolResponse(String result) {
    super(result);
  }

  /**
   * Marks this response as coming from a custom tool, so callers can tell it apart from MCP tool
   * responses.
   */
  @Override
  public ToolType getToolType() {
    return ToolType.CUSTOM;
  }
}

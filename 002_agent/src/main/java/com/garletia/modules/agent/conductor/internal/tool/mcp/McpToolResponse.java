package com.garletia.modules.agent.conductor.internal.tool.mcp;

import com.garletia.modules.agent.conductor.internal.tool.ToolResponse;
import com.garletia.modules.agent.conductor.internal.tool.ToolType;

/**
 * Response for a MCP tool's execution.
 */
public class McpToolResponse extends ToolResponse {

  /**
   * Creates a new instance.
   *
   * @param result the result of the tool's execution
   */
  public McpToolResponse(String result) {
    super(result);
  }

  @Override
  public ToolType getToolType() {
    // Marks this response as coming from an MCP tool, so callers can tell it apart from custom
    // tool responses.
    return ToolType.MCP;
  }
}

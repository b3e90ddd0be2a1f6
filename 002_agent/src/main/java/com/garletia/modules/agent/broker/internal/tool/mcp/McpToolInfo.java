package com.garletia.modules.agent.broker.internal.tool.mcp;

/**
 * One tool an MCP server lists; the input is its JSON schema as text. Built by the tool info reader script.
 */
public class McpToolInfo {

  private String toolName;
  private String description;
  private String input;
  private String output;

  public String getToolName() {
    return toolName;
  }

  public String getDescription() {
    return description;
  }

  public String getInput() {
    return input;
  }

  public String getOutput() {
    return output;
  }
}

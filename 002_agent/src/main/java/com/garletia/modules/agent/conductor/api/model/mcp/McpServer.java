/*
 * Describes one MCP server for an orchestration: a required reference to an MCP client
 * configuration, plus a filter group that lists the allowed or disallowed tool names.
 */
package com.garletia.modules.agent.conductor.api.model.mcp;

import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.reference.ConfigReference;

public class McpServer {

  /**
   * ConfigReference restricts this value to the name of a global MCP client configuration.
   */
  @Parameter
  @ConfigReference(namespace = "MCP", name = "CLIENT")
  private String mcpClientConfigRef;

  @ParameterGroup(name = "Tools Filter")
  private ToolFilter toolsFilter;

  public String getMcpClientConfigRef() {
    return mcpClientConfigRef;
  }

  public ToolFilter getToolsFilter() {
    return toolsFilter;
  }
}

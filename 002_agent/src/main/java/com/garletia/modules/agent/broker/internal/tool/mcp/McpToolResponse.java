/*
 * Wraps a tool result string in a ToolResponse whose getToolType reports MCP, letting callers
 * branch on the kind of tool.
 */
package com.garletia.modules.agent.broker.internal.tool.mcp;

import com.garletia.modules.agent.broker.internal.tool.ToolResponse;
import com.garletia.modules.agent.broker.internal.tool.ToolType;

public class McpToolResponse extends ToolResponse {

    public McpToolResponse(String result) {
        super(result);
    }

    @Override
    public ToolType getToolType() {
        return ToolType.MCP;
    }
}

/*
 * Double-dispatch contract with one visit overload per tool class; each tool's accept calls
 * visit(this), which selects the overload by its static type.
 */
package com.garletia.modules.agent.broker.internal.tool;

import com.garletia.modules.agent.broker.internal.operation.loop.LoopOperation;
import com.garletia.modules.agent.broker.internal.tool.a2a.A2AService;
import com.garletia.modules.agent.broker.internal.tool.mcp.McpService;

public interface ToolVisitor {

  void visit(McpService.McpTool tool);

  void visit(A2AService.A2ATool tool);

  void visit(LoopOperation.CustomTool tool);
}

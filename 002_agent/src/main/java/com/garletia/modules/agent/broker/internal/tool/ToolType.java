/*
 * The three tool kinds; A2ATool.getToolType returns A2A.
 */
package com.garletia.modules.agent.broker.internal.tool;

public enum ToolType {
  A2A, MCP, CUSTOM
}

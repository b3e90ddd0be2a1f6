package com.garletia.modules.agent.conductor.internal.tool;

/**
 * The type of tool the agent can use
 */
public enum ToolType {
  /**
   * Delegate task to another agent via A2A protocol
   */
  A2A,

  /**
   * Tool reached through the Model Context Protocol.
   */
  MCP,

  CUSTOM
}

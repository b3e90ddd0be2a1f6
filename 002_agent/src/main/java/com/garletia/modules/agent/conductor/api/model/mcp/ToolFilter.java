/*
 * Holds optional allow and deny lists of tool names, and either may be null when not configured.
 */
package com.garletia.modules.agent.conductor.api.model.mcp;

import java.util.List;

import org.mule.runtime.extension.api.annotation.param.ExclusiveOptionals;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;

/**
 * ExclusiveOptionals lets a user set at most one of the two lists, never both.
 */
@ExclusiveOptionals
public class ToolFilter {

  @Parameter
  @Optional
  private List<String> allowedTools;

  @Parameter
  @Optional
  private List<String> disallowedTools;

  public List<String> getAllowedTools() {
    return allowedTools;
  }

  public List<String> getDisallowedTools() {
    return disallowedTools;
  }
}

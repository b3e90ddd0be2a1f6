/*
 * Parameter group that selects MCP tools by either an allow list or a deny list.
 */
package com.garletia.modules.agent.broker.api.model.mcp;

import java.util.List;

import org.mule.runtime.extension.api.annotation.param.ExclusiveOptionals;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;

/**
 * ExclusiveOptionals lets at most one of the two lists be set; both may be absent, so either
 * getter can return null.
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

/*
 * Connector parameters for one MCP server: a reference to an MCP client configuration plus a tool
 * filter, with header propagation inherited from the base class.
 */
package com.garletia.modules.agent.broker.api.model.mcp;

import com.garletia.modules.agent.broker.api.model.HeadersPropagationAware;

import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.reference.ConfigReference;

public class McpServer extends HeadersPropagationAware {

    /**
     * The value must be the name of a CLIENT config declared in the MCP namespace.
     */
    @Parameter
    @ConfigReference(namespace = "MCP", name = "CLIENT")
    private String mcpClientConfigRef;

    /**
     * ParameterGroup flattens the filter's fields into this object's parameters under the "Tools
     * Filter" group instead of nesting them.
     */
    @ParameterGroup(name = "Tools Filter")
    private ToolFilter toolsFilter;

    public String getMcpClientConfigRef() {
        return mcpClientConfigRef;
    }

    public ToolFilter getToolsFilter() {
        return toolsFilter;
    }
}

/*
 * Wraps a tool result string in a ToolResponse whose getToolType reports CUSTOM, so callers can
 * tell this kind apart.
 */
package com.garletia.modules.agent.broker.internal.tool.custom;

import com.garletia.modules.agent.broker.internal.tool.ToolResponse;
import com.garletia.modules.agent.broker.internal.tool.ToolType;

public class CustomToolResponse extends ToolResponse {

    public CustomToolResponse(String result) {
        super(result);
    }

    @Override
    public ToolType getToolType() {
        return ToolType.CUSTOM;
    }
}

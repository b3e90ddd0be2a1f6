package com.garletia.modules.agent.broker.internal.tool;

import com.garletia.modules.agent.broker.internal.state.model.TaskContext;
import com.garletia.modules.agent.broker.internal.state.model.ToolSelection;

import org.mule.runtime.api.util.MultiMap;

/**
 * A call of a tool: the LLM's selection, the task, the API instance and the headers to pass on.
 */
public record ToolRequest(ToolSelection selection, TaskContext taskContext, String apiInstanceId,
                          MultiMap<String, String> additionalHeaders) {
}

/*
 * Turns broker tools into Gemini function declarations and opens a GeminiSession for each request.
 * Converted tools are cached per tool reference, so repeated requests reuse a declaration until
 * its cache entry expires. Adapting an A2A tool records its function name in a shared concurrent
 * set, which sessions receive as a read-only view. Custom loop tools have no adapter, and adapting
 * one throws.
 */
package com.garletia.modules.agent.broker.internal.extension.connection.gemini;

import com.github.benmanes.caffeine.cache.LoadingCache;
import com.google.genai.Client;
import com.google.genai.types.FunctionDeclaration;
import com.google.genai.types.Schema;
import com.google.genai.types.Type;
import com.garletia.modules.agent.broker.internal.extension.connection.LLMClient;
import com.garletia.modules.agent.broker.internal.llm.LLMRequest;
import com.garletia.modules.agent.broker.internal.operation.loop.LoopOperation;
import com.garletia.modules.agent.broker.internal.tool.Tool;
import com.garletia.modules.agent.broker.internal.tool.ToolVisitor;
import com.garletia.modules.agent.broker.internal.tool.a2a.A2AService;
import com.garletia.modules.agent.broker.internal.tool.mcp.McpService;
import com.garletia.modules.agent.broker.internal.util.ToolUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.mule.runtime.api.util.Reference;

public class GeminiClient implements LLMClient {

    private Client client;

    private final GeminiSettings settings;

    private final LoadingCache<Reference<Tool>, com.google.genai.types.Tool> toolAdapters;

    /**
     * Names are added only when an A2A tool is adapted on a cache miss; no shown code removes
     * them.
     */
    private Set<String> a2aTools = ConcurrentHashMap.newKeySet();

    public GeminiClient(Client client, GeminiSettings settings) {
        this.client = client;
        this.settings = settings;
        // On a miss the loader adapts the wrapped tool; entries live one minute longer than the
        // default tool metadata expiry.
        this.toolAdapters = ToolUtils.newToolCache(ref ->
                        adapt(ref.get()),
                ToolUtils.DEFAULT_TOOL_METADATA_EXPIRY.plusMinutes(1));
    }

    @Override
    public LLMSession createSession(LLMRequest request) {
        List<com.google.genai.types.Tool> tools = adapt(request.getTools());
        // The unmodifiable wrapper is a view rather than a copy, so names added by later
        // adaptations are visible to existing sessions.
        return new GeminiSession(client, request, settings, tools, Collections.unmodifiableSet(a2aTools));
    }

    @Override
    public void close() {
        client.close();
    }

    private List<com.google.genai.types.Tool> adapt(List<Tool> tools) {
        // Each tool is looked up in the cache, which calls the single-tool adapt on a miss; list
        // order is kept.
        return tools.stream().map(tool -> this.toolAdapters.get(new Reference<>(tool))).toList();
    }

    private com.google.genai.types.Tool adapt(Tool tool) {
        // A visitor method cannot return a value, so the result is passed out through this holder.
        var retVal = new Reference<com.google.genai.types.Tool>();
        tool.accept(new ToolVisitor() {
            @Override
            public void visit(McpService.McpTool mcpTool) {
                // The MCP tool's input JSON becomes the parameter schema unchanged, and the tool
                // id becomes the function name.
                var paramSchema = Schema.fromJson(mcpTool.getInput());

                FunctionDeclaration mcpFunctionDeclaration = FunctionDeclaration.builder()
                        .name(mcpTool.getId())
                        .description(mcpTool.getDescription())
                        .parameters(paramSchema)
                        .build();

                var geminiMcpTool = com.google.genai.types.Tool.builder()
                        .functionDeclarations(mcpFunctionDeclaration)
                        .build();

                retVal.set(geminiMcpTool);
            }

            @Override
            public void visit(A2AService.A2ATool tool) {
                // An A2A tool takes one required string parameter, prompt, which is described with
                // the tool's own description.
                Map<String, Schema> parameters = new HashMap<>();
                parameters.put("prompt", Schema.builder()
                        .description(tool.getDescription())
                        .type(Type.Known.STRING).build());

                FunctionDeclaration a2aFunctionDeclaration = FunctionDeclaration.builder()
                        .name(tool.getId())
                        .description("This tool is an external agent. Use a concise natural language prompt clearly stating what is needed from this tool. Only include information relevant for this task" +
                                " Here's the agent's description: " + tool.getDescription())
                        .parameters(Schema.builder()
                                .type(Type.Known.OBJECT)
                                .properties(parameters)
                                .required("prompt")
                                .build())
                        .build();

                // Adds the declared name, which is the tool id, to the shared a2aTools set.
                a2aFunctionDeclaration.name().ifPresent(a2aTools::add);

                var geminiA2aTool = com.google.genai.types.Tool.builder()
                        .functionDeclarations(a2aFunctionDeclaration)
                        .build();

                retVal.set(geminiA2aTool);
            }

            @Override
            public void visit(LoopOperation.CustomTool tool) {
                // Any request that includes a custom tool makes createSession fail here.
                throw new UnsupportedOperationException();
            }
        });
        return retVal.get();
    }
}

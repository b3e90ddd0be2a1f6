/*
 * Turns the broker's tools into OpenAI Responses tool definitions and opens an OpenAISession for
 * each LLMRequest. Each session uses the shared SDK client and settings. MCP tools become strict
 * function tools whose parameters come from the tool's input schema. A2A tools become custom tools
 * with a fixed prompt added in front of the agent's description. Closing this client closes the
 * SDK client.
 */
package com.garletia.modules.agent.broker.internal.extension.connection.openai;

import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.garletia.modules.agent.broker.internal.error.BrokerErrorTypes;
import com.garletia.modules.agent.broker.internal.extension.connection.LLMClient;
import com.garletia.modules.agent.broker.internal.llm.LLMRequest;
import com.garletia.modules.agent.broker.internal.operation.loop.LoopOperation;
import com.garletia.modules.agent.broker.internal.tool.Tool;
import com.garletia.modules.agent.broker.internal.tool.ToolVisitor;
import com.garletia.modules.agent.broker.internal.tool.a2a.A2AService;
import com.garletia.modules.agent.broker.internal.tool.mcp.McpService;
import com.garletia.modules.agent.broker.internal.util.ToolUtils;
import com.openai.core.JsonValue;
import com.openai.models.responses.CustomTool;
import com.openai.models.responses.FunctionTool;

import org.mule.runtime.api.util.Reference;
import org.mule.runtime.extension.api.exception.ModuleException;

/**
 * Opens OpenAI Responses sessions: MCP tools are offered as function tools with their input schema, A2A agents as
 * custom tools that take free text.
 */
public class OpenAIClient implements LLMClient {

  /**
   * One SDK client is shared by every session this creates, so close ends all of them.
   */
  private final com.openai.client.OpenAIClient client;
  private final OpenAISettings settings;

  public OpenAIClient(com.openai.client.OpenAIClient client, OpenAISettings settings) {
    this.client = client;
    this.settings = settings;
  }

  @Override
  public LLMSession createSession(LLMRequest request) {
    // Tools are adapted once per session, in the request's order. An invalid MCP schema makes the
    // whole createSession call fail with a ModuleException.
    List<com.openai.models.responses.Tool> tools = request.getTools().stream().map(this::adapt).toList();
    return new OpenAISession(client, request, settings, tools);
  }

  @Override
  public void close() {
    client.close();
  }

  private com.openai.models.responses.Tool adapt(Tool tool) {
    // The visit methods return void, so the Reference carries the adapted tool out of the visitor.
    Reference<com.openai.models.responses.Tool> adapted = new Reference<>();
    tool.accept(new ToolVisitor() {

      @Override
      public void visit(McpService.McpTool mcpTool) {
        try {
          Map<String, JsonValue> schema = ToolUtils.toOpenAiToolSchema(mcpTool.getInput());
          // The tool's id is given as the function name, so the model's selection refers to the
          // tool by id. strict(true) asks the API to follow the schema exactly.
          adapted.set(com.openai.models.responses.Tool.ofFunction(FunctionTool.builder()
              .name(mcpTool.getId())
              .description(mcpTool.getDescription())
              .parameters(FunctionTool.Parameters.builder().additionalProperties(schema).build())
              .strict(true)
              .build()));
        } catch (JsonProcessingException e) {
          // The message names the tool by its name, not by the id the model sees.
          throw new ModuleException("Invalid input schema of tool " + mcpTool.getName(), BrokerErrorTypes.TOOL_ERROR, e);
        }
      }

      @Override
      public void visit(A2AService.A2ATool a2aTool) {
        // A custom tool takes free text, so the fixed prefix asks the model for a short
        // natural-language prompt instead of structured arguments.
        adapted.set(com.openai.models.responses.Tool.ofCustom(CustomTool.builder()
            .name(a2aTool.getId())
            .description("This tool is an external agent. Use a concise natural language prompt clearly stating what is needed from this tool. Here's the agent's description: "
                + a2aTool.getDescription())
            .build()));
      }

      @Override
      public void visit(LoopOperation.CustomTool customTool) {
        // A custom route tool in the request makes createSession throw
        // UnsupportedOperationException.
        throw new UnsupportedOperationException();
      }
    });
    // Each visit either sets the reference or throws, so a returned value is never null.
    return adapted.get();
  }
}

package com.garletia.modules.agent.broker.internal.tool;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.mule.runtime.extension.api.client.ExtensionsClient;

/**
 * A tool the LLM can select: its id, name, description, input and output, and the request headers it passes on.
 */
public abstract class Tool {

  private final String id;
  private final String name;
  private final String description;
  private final String input;
  private final String output;
  private final Set<String> headersToPropagate;

  protected Tool(String id, String name, String description, String input, String output, Set<String> headersToPropagate) {
    this.id = id;
    this.name = name;
    this.description = description;
    this.input = input;
    this.output = output;
    this.headersToPropagate = headersToPropagate;
  }

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

  public String getInput() {
    return input;
  }

  public String getOutput() {
    return output;
  }

  public Set<String> getHeadersToPropagate() {
    return headersToPropagate;
  }

  /**
   * The request headers that this tool passes on to the operation it calls.
   */
  protected Map<String, String> collectHeaders(ToolRequest request) {
    return request.additionalHeaders();
  }

  public abstract CompletableFuture<ToolResponse> execute(ToolRequest request, ExtensionsClient extensionsClient);

  public abstract void accept(ToolVisitor visitor);

  public abstract ToolType getToolType();
}

/*
 * Base of every tool the LLM can choose in the conductor's loop. The five descriptive values are
 * fixed at construction. Subclasses supply execute, which receives the request and the host's
 * extensions client and answers through a future.
 */
package com.garletia.modules.agent.conductor.internal.tool;

import java.util.concurrent.CompletableFuture;

import org.mule.runtime.extension.api.client.ExtensionsClient;

/**
 * A tool the LLM can choose: its id (the name the prompt lists), name, description, input and output.
 */
public abstract class Tool {

  private final String id;
  private final String name;
  private final String description;
  private final String input;
  private final String output;

  protected Tool(String id, String name, String description, String input, String output) {
    this.id = id;
    this.name = name;
    this.description = description;
    this.input = input;
    this.output = output;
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

  public abstract CompletableFuture<ToolResponse> execute(ToolRequest request, ExtensionsClient extensionsClient);
}

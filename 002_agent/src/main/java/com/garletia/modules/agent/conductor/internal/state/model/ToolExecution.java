package com.garletia.modules.agent.conductor.internal.state.model;

import java.io.Serializable;

/**
 * A tool run in an iteration: the tool, its input and its output.
 */
public class ToolExecution implements Serializable {

  private final String name;
  private final String input;
  private final String output;

  public ToolExecution(String name, String input, String output) {
    this.name = name;
    this.input = input;
    this.output = output;
  }

  public String getName() {
    return name;
  }

  public String getInput() {
    return input;
  }

  public String getOutput() {
    return output;
  }

  @Override
  public String toString() {
    return "ToolExecution[" + name + "]";
  }
}

package com.garletia.modules.agent.broker.internal.tool.a2a;

/**
 * What an agent card says, as the tool's description. Built by the summary writer script.
 */
public class AgentSummary {

  private String name;
  private String description;
  private String inputDescription;
  private String outputDescription;

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

  public String getInputDescription() {
    return inputDescription;
  }

  public String getOutputDescription() {
    return outputDescription;
  }
}

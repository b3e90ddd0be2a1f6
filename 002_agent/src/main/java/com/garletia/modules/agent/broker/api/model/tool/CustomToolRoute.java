package com.garletia.modules.agent.broker.api.model.tool;

import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.mule.runtime.extension.api.runtime.route.Route;

/**
 * A route of the flow offered to the loop as a tool; its chain receives the tool request.
 */
public class CustomToolRoute extends Route {

  @Parameter
  @Summary("The name of the tool.")
  private String name;

  @Parameter
  @Summary("What the tool does, for the LLM to choose it.")
  private String description;

  @Parameter
  @Summary("What input the tool takes.")
  private String input;

  @Parameter
  @Summary("What output the tool gives.")
  private String output;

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
}

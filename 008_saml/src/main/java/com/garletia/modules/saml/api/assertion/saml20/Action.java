package com.garletia.modules.saml.api.assertion.saml20;

import java.util.List;

import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.Summary;

/**
 * Specifies an action allowed or denied on a Resource
 *
 */
public class Action {

  /**
   * A URI reference representing the namespace in which the name of the specified action is to be interpreted.
   */
  @Summary("A URI reference representing the namespace in which the name of the specified action is to be interpreted.")
  @Parameter
  @Optional
  private String namespace;

  /**
   * The set of actions authorized to be performed on the specified resource.
   */
  @Summary("The set of actions authorized to be performed on the specified resource.")
  @Parameter
  private List<String> actions;

  /**
   * Left empty so the extension framework can create the object and then fill the annotated
   * fields. Until then both fields are null.
   */
  public Action() {

  }

  /**
   * The list is kept by reference, not copied. namespace may be null because it is optional.
   */
  public Action(String namespace, List<String> actions) {
    this.namespace = namespace;
    this.actions = actions;
  }

  public String getNamespace() {
    return namespace;
  }

  public List<String> getActions() {
    return actions;
  }

}

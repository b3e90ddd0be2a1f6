package com.garletia.modules.saml.api.assertion.saml20;

import com.garletia.modules.saml.api.constants.Decision;

import java.util.List;

import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.dsl.xml.ParameterDsl;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Summary;

/**
 * Contains a specification of the least restrictive statement that a SAML authority is trusted to make
 * about the presence of an authorization decision.
 */
@Alias("saml20-authorization-decision-statement")
public class AuthorizationDecisionStatement {

  /**
   * The decision rendered by the SAML authority with respect to the specified resource.
   */
  @Summary("The decision rendered by the SAML authority with respect to the specified resource. ")
  @Parameter
  private Decision decision;

  /**
   * A URI reference identifying the resource to which access authorization is sought.
   */
  @Summary("A URI reference identifying the resource to which access authorization is sought.")
  @Parameter
  private String resource;

  /**
   * The set of actions authorized to be performed on the specified resource.
   */
  @Summary("The set of actions authorized to be performed on the specified resource.")
  @Parameter
  @DisplayName("Actions")
  @Alias("saml20-actions")
  @ParameterDsl(allowReferences = false)
  private List<Action> actions;

  /**
   * Empty so the extension framework can create the object and fill the annotated fields.
   */
  public AuthorizationDecisionStatement() {

  }

  /**
   * decision and resource are required parameters, but nothing here rejects null. The actions list
   * is stored by reference, not copied.
   */
  public AuthorizationDecisionStatement(Decision decision,
                                        String resource,
                                        List<Action> actions) {
    this.decision = decision;
    this.resource = resource;
    this.actions = actions;
  }

  public Decision getDecision() {
    return decision;
  }

  public String getResource() {
    return resource;
  }

  /**
   * Each Action carries its own optional namespace and list of action names. Because
   * allowReferences is false, they must be written inline rather than referenced.
   */
  public List<Action> getActions() {
    return actions;
  }

}

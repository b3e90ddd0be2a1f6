/*
 * Gives DataWeave serializers an injected expression manager and the shared name of their input
 * binding.
 */
package com.garletia.modules.agent.conductor.internal.serializer;

import javax.inject.Inject;

import org.mule.runtime.core.api.el.ExpressionManager;

public abstract class BaseDWSerializer {

  protected static final String PAYLOAD = "payload";

  @Inject
  protected ExpressionManager expressionManager;

}

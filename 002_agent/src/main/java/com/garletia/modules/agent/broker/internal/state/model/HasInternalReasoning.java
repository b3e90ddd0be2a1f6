/*
 * Contract for types that expose an InternalReasoning value through one getter.
 */
package com.garletia.modules.agent.broker.internal.state.model;

public interface HasInternalReasoning {

  InternalReasoning getInternalReasoning();
}

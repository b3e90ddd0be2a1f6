/*
 * Runs one fixed DataWeave script through the ExpressionManager. Each call builds new bindings,
 * lets the binder place the value into them, and returns the result as the caller's type.
 */
package com.garletia.modules.agent.broker.internal.serializer;

import java.util.function.BiConsumer;

import org.mule.runtime.api.el.BindingContext;
import org.mule.runtime.api.metadata.DataType;
import org.mule.runtime.core.api.el.ExpressionManager;

/**
 * One DataWeave script, run through the host's expression manager with the value bound by the binder.
 */
public class DwConverter {

  private final ExpressionManager expressionManager;
  private final String script;
  private final BiConsumer<Object, BindingContext.Builder> binder;

  public DwConverter(ExpressionManager expressionManager, String script, BiConsumer<Object, BindingContext.Builder> binder) {
    this.expressionManager = expressionManager;
    this.script = script;
    this.binder = binder;
  }

  @SuppressWarnings("unchecked")
  public <T> T evaluate(Object value, DataType outputType) {
    // Bindings are built again on each call, so no value carries over between evaluations.
    BindingContext.Builder bindings = BindingContext.builder();
    binder.accept(value, bindings);
    // The cast is unchecked, so a wrong T shows up as a ClassCastException where the caller
    // assigns the result.
    return (T) expressionManager.evaluate(script, outputType, bindings.build()).getValue();
  }

  public String evaluateAsString(Object value, DataType outputType) {
    Object result = evaluate(value, outputType);
    // A null result stays null rather than becoming the text "null".
    return result == null ? null : result.toString();
  }
}

/*
 * Labels the current tracing span for one conductor agent loop, with the config name in both the
 * span name and a config attribute.
 */
package com.garletia.modules.agent.conductor.internal.tracing;

import com.garletia.modules.agent.conductor.internal.extension.AgentConductor;

import org.mule.sdk.api.runtime.source.DistributedTraceContextManager;

/**
 * Names the operation's span after the conductor config.
 */
public final class TracingUtils {

  private TracingUtils() {}

  public static void traceConductor(AgentConductor config, DistributedTraceContextManager traceContextManager) {
    // Without a trace manager nothing happens, and the config is never read.
    if (traceContextManager != null) {
      traceContextManager.setCurrentSpanName("agents-conductor:agent-loop " + config.getConfigName());
      traceContextManager.addCurrentSpanAttribute("agents-conductor.config", config.getConfigName());
    }
  }
}

/*
 * Labels the current tracing span for one broker agent loop. The config name goes into both the
 * span name and a config attribute, and the API instance id is added as a further attribute when
 * one is known.
 */
package com.garletia.modules.agent.broker.internal.tracing;

import com.garletia.modules.agent.broker.internal.extension.AgentsBroker;

import org.mule.sdk.api.runtime.source.DistributedTraceContextManager;

/**
 * Names the operation's span after the broker config and the API instance.
 */
public final class TracingUtils {

  private TracingUtils() {}

  public static void traceBroker(AgentsBroker config, String apiInstanceId, DistributedTraceContextManager traceContextManager) {
    // Without a trace manager the call does nothing, and it never reads the config.
    if (traceContextManager != null) {
      traceContextManager.setCurrentSpanName("agents-broker:agent-loop " + config.getConfigName());
      traceContextManager.addCurrentSpanAttribute("agents-broker.config", config.getConfigName());
      if (apiInstanceId != null) {
        traceContextManager.addCurrentSpanAttribute("agents-broker.apiInstanceId", apiInstanceId);
      }
    }
  }
}

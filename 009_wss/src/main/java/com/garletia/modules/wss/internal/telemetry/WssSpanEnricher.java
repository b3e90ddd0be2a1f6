package com.garletia.modules.wss.internal.telemetry;

import org.mule.sdk.api.runtime.source.DistributedTraceContextManager;

/**
 * Names the operation's span after the checks or protections that are configured.
 */
public class WssSpanEnricher {

  private WssSpanEnricher() {}

  /**
   * Appends the code when the config is present, comma separated.
   */
  public static void appendIfPresent(StringBuilder sb, Object config, String code) {
    if (config != null) {
      if (sb.length() > 0) {
        sb.append(',');
      }
      sb.append(code);
    }
  }

  /**
   * Sets the span name, and the attribute when its value is not null. Without a trace manager nothing is traced.
   */
  public static void enrich(DistributedTraceContextManager traceManager, String spanName, String attribute, String value) {
    if (traceManager == null) {
      return;
    }
    traceManager.setCurrentSpanName(spanName);
    if (value != null) {
      traceManager.addCurrentSpanAttribute(attribute, value);
    }
  }
}

/*
 * These are the settings for the timestamp on outgoing messages: a lifetime with its unit, and how
 * precisely times are written. No field accepts expressions, so all values are fixed when the
 * configuration is built.
 */
package com.garletia.modules.wss.api.outbound;

import java.util.concurrent.TimeUnit;

import org.mule.runtime.api.meta.ExpressionSupport;
import org.mule.runtime.extension.api.annotation.Expression;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.Summary;

/**
 * Config for the timestamp of outgoing SOAP messages.
 */
public class TimestampConfig {

  /**
   * This value is read together with timeUnit. With the defaults the message expires 60 seconds
   * after creation; 2 with MINUTES would give 120 seconds.
   */
  @Parameter
  @Optional(defaultValue = "60")
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @Summary("The time after which the message expires.")
  private Long timeToLive;

  @Parameter
  @Optional(defaultValue = "SECONDS")
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @Summary("Time unit of the timeToLive.")
  private TimeUnit timeUnit;

  @Parameter
  @Optional(defaultValue = "true")
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @Summary("Whether the timestamp is written with millisecond precision.")
  private boolean precisionInMilliSeconds;

  /**
   * The value is a boxed Long, so it is null if it was never injected, unlike the boolean below.
   */
  public Long getTimeToLive() {
    return timeToLive;
  }

  public TimeUnit getTimeUnit() {
    return timeUnit;
  }

  public boolean isPrecisionInMilliSeconds() {
    return precisionInMilliSeconds;
  }
}

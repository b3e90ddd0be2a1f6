package com.garletia.modules.wss.api.inbound;

import java.util.concurrent.TimeUnit;

import org.apache.wss4j.dom.WSConstants;
import org.apache.wss4j.dom.engine.WSSConfig;
import org.apache.wss4j.dom.handler.RequestData;
import org.apache.wss4j.dom.processor.TimestampProcessor;
import org.mule.runtime.api.meta.ExpressionSupport;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.Expression;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.Summary;

/**
 * Validates the wsse:Timestamp header of incoming messages.
 */
public class VerifyTimestampConfig implements IncomingWss  {

    /**
     * The time within which the Timestamp element is valid. The default is 5 minutes.
     */
    @Parameter
    @Summary("The time within which the Timestamp element is valid. The default is 5 minutes.")
    @Expression(ExpressionSupport.NOT_SUPPORTED)
    @Optional(defaultValue = "300")
    private Integer timeToLive;
    /**
     * The time difference between server and client. The default is 60 seconds.
     */
    @Parameter
    @Summary("The time difference between server and client. The default is 60 seconds.")
    @Expression(ExpressionSupport.NOT_SUPPORTED)
    @Optional(defaultValue = "60")
    private Integer skewTime;
    /**
     * Time unit to be used in the timeToLive configuration
     */
    @Parameter
    @Optional(defaultValue = "SECONDS")
    @Summary("Time unit to be used in the timeToLive configuration")
    private TimeUnit timeUnit;

    /**
     * When strict WSS Header processing is set the timeStamp is used to determine if the message
     * contains only one wsse:Timestamp header.
     */
    @Parameter
    @Optional(defaultValue = "true")
    @Expression(ExpressionSupport.NOT_SUPPORTED)
    @Alias("Strict")
    private boolean isStrict;

    /**
     * When require-expires-header processing is set the timeStamp is used to determine if the message
     * contains an "Expires" header.
    */
    @Parameter
    @Optional(defaultValue = "true")
    @Expression(ExpressionSupport.NOT_SUPPORTED)
    private boolean requireExpiresHeader;

    /**
     * When allow milliseconds are configured, the Timestamp can have a millisecond precision.
    */
    @Parameter
    @Optional(defaultValue = "true")
    @Expression(ExpressionSupport.NOT_SUPPORTED)
    private boolean precisionInMilliseconds;

    @Override
    public void setUp(WSSConfig wssConfig, RequestData data) {
        // The fields have no initializers, so they depend on the framework defaults; a null
        // timeToLive, skewTime or timeUnit throws NullPointerException. Both values are converted
        // with the same timeUnit to whole seconds, for example 5 MINUTES gives 300.
        data.setTimeStampTTL((int)TimeUnit.SECONDS.convert(timeToLive, timeUnit));
        // In strict mode a message holding more than one Timestamp header is rejected.
        data.setTimeStampStrict(isStrict);
        // The future TTL is the clock skew allowance, meaning how far ahead of local time a
        // Created value may be.
        data.setTimeStampFutureTTL((int)TimeUnit.SECONDS.convert(skewTime, timeUnit));
        data.setRequireTimestampExpires(requireExpiresHeader);
        data.setPrecisionInMilliSeconds(precisionInMilliseconds);
        // Registers the processor for Timestamp elements in the security header.
        wssConfig.setProcessor(WSConstants.TIMESTAMP, TimestampProcessor.class);
    }
}

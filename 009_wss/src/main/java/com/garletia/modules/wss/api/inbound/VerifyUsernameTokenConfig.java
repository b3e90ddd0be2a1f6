package com.garletia.modules.wss.api.inbound;

import org.apache.wss4j.common.cache.MemoryReplayCache;
import org.apache.wss4j.dom.WSConstants;
import org.apache.wss4j.dom.engine.WSSConfig;
import org.apache.wss4j.dom.handler.RequestData;
import org.apache.wss4j.dom.processor.UsernameTokenProcessor;
import org.mule.runtime.api.meta.ExpressionSupport;
import org.mule.runtime.extension.api.annotation.Expression;
import org.mule.runtime.extension.api.annotation.dsl.xml.ParameterDsl;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;

public class VerifyUsernameTokenConfig implements IncomingWss {

    /**
     * The configuration used to authenticate the user of the username token
     */
    @Parameter
    @Expression(ExpressionSupport.NOT_SUPPORTED)
    @ParameterDsl(allowReferences = false)
    private AuthenticateUserConfig authenticateUserConfig;
    /**
     * The Time-To-Live for the UsernameToken, default value is null
     */
    @Parameter
    @Optional
    private Integer timeToLive;
    /**
     * Turns on Nonce checking, defaults to false
     */
    @Parameter
    @Optional(defaultValue = "false")
    private boolean checkNonce;



    @Override
    public void setUp(WSSConfig wssConfig, RequestData data) {
        // Runs first so that any credentials are registered before validation; the LDAP variant
        // registers nothing.
        authenticateUserConfig.setUp(wssConfig, data);

        // Reset to false first, so a Created element is required only when timeToLive is given.
        data.setAddUsernameTokenCreated(false);
        // The request data lasts as long as the config, so a nonce seen before is refused as a replay.
        data.setNonceReplayCache(checkNonce ? new MemoryReplayCache() : null);

        if (timeToLive != null) {
            data.setAddUsernameTokenCreated(true);
            // timeToLive is passed as is, with no time unit conversion.
            data.setUtTTL(timeToLive);
        }

        wssConfig.setProcessor(WSConstants.USERNAME_TOKEN, UsernameTokenProcessor.class);
        // The validator comes from the configured authentication method; for LDAP each call builds
        // a new one.
        wssConfig.setValidator(WSConstants.USERNAME_TOKEN, authenticateUserConfig.getValidator());
    }
}

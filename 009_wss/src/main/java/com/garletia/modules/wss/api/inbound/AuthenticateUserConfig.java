/*
 * A source of user authentication: it supplies the WSS4J validator and prepares the request data.
 */
package com.garletia.modules.wss.api.inbound;

import org.apache.wss4j.dom.engine.WSSConfig;
import org.apache.wss4j.dom.handler.RequestData;
import org.apache.wss4j.dom.validate.Validator;

public interface AuthenticateUserConfig {
    Validator getValidator();
    void setUp(WSSConfig wssConfig, RequestData data);
}

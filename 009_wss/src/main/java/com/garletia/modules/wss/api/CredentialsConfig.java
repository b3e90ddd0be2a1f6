/*
 * Holds a username and password and plugs them into WSS4J username-token checking. getValidator
 * gives a standard username-token validator. setUp passes this object to the request's credentials
 * callback handler. Values come either from the two parameters or from the two-argument
 * constructor.
 */
package com.garletia.modules.wss.api;

import com.garletia.modules.wss.internal.handler.CredentialsCallbackHandler;
import com.garletia.modules.wss.api.inbound.AuthenticateUserConfig;

import org.apache.wss4j.dom.engine.WSSConfig;
import org.apache.wss4j.dom.handler.RequestData;
import org.apache.wss4j.dom.validate.UsernameTokenValidator;
import org.apache.wss4j.dom.validate.Validator;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.Password;

public class CredentialsConfig implements AuthenticateUserConfig {
    /**
     * The user's name
     */
    @Parameter
    private String username;

    /**
     * And this is the user's password
     */
    @Parameter
    @Password
    private String password;

    /**
     * Leaves both fields null until they are filled from the parameters.
     */
    public CredentialsConfig() { }

    /**
     * DecryptionConfig uses this form to wrap a key store alias and key password as a username and
     * password pair.
     */
    public CredentialsConfig(String username, String password) {
        this.username = username;
        this.password = password;
    }

    @Override
    public Validator getValidator() {
        // Each call returns a new validator instance, with no state shared between callers.
        return new UsernameTokenValidator();
    }

    @Override
    public void setUp(WSSConfig wssConfig, RequestData data) {
        // The request's callback handler must be a CredentialsCallbackHandler, or this cast throws
        // ClassCastException.
        CredentialsCallbackHandler cch = (CredentialsCallbackHandler) data.getCallbackHandler();

        cch.setUsernameTokenCredentials(this);
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}

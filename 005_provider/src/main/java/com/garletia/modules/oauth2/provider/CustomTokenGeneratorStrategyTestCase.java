/*
 * Checks that the access token issued by the provider comes from the generator strategy nested
 * below. The test runs the authorization-code flow against its own configuration file and expects
 * the token endpoint to return that strategy's fixed value as the access token.
 */
package com.garletia.modules.oauth2.provider;

import com.garletia.modules.oauth2.provider.api.token.generator.TokenGeneratorStrategy;

import java.util.List;
import java.util.Map;

import net.smartam.leeloo.client.request.OAuthClientRequest;
import net.smartam.leeloo.common.message.types.GrantType;

import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;
import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Test;

public class CustomTokenGeneratorStrategyTestCase extends AbstractOAuth2ProviderModuleTestCase {

    @Override
    protected String doGetConfigFile() {
        return "oauth2-custom-token-generator-strategy-config.xml";
    }

    /**
     * Posts the resource owner's credentials to the authorization endpoint and expects a 302 whose
     * Location carries a code. It then exchanges that code, with the client id, secret and
     * redirect URI, at the token endpoint and expects 200.
     */
    @Test
    public void customTokenGeneratorStrategyIsUsed() throws Exception {
        OAuthClientRequest authorizationRequest = OAuthClientRequest.authorizationLocation(getAuthorizationEndpointUrl())
                .setResponseType("code")
                .setClientId(TEST_CLIENT_ID)
                .setRedirectURI(TEST_REDIRECT_URI)
                .setParameter("username", TEST_RESOURCE_OWNER_USERNAME)
                .setParameter("password", TEST_RESOURCE_OWNER_PASSWORD)
                .buildBodyMessage();
        PostMethod postCredentials = postOAuthClientRequestExpectingStatus(authorizationRequest, HttpStatus.SC_MOVED_TEMPORARILY);
        Map<String, List<String>> authorizationResponse = validateSuccessfulLoginResponse(postCredentials, "code");
        String authorizationCode = authorizationResponse.get("code").get(0);

        OAuthClientRequest oAuthClientRequest = OAuthClientRequest
                .tokenLocation(getTokenEndpointURL())
                .setGrantType(GrantType.AUTHORIZATION_CODE)
                .setClientId(TEST_CLIENT_ID)
                .setClientSecret(TEST_CLIENT_SECRET)
                .setCode(authorizationCode)
                .setRedirectURI(TEST_REDIRECT_URI)
                .buildBodyMessage();
        PostMethod postToken = postOAuthClientRequestExpectingStatus(oAuthClientRequest, HttpStatus.SC_OK);

        // Compares against the strategy's constant, so a token made by any other generator fails
        // here.
        MatcherAssert.assertThat(getContentAsMap(postToken), Matchers.<String, Object>hasEntry("access_token", CustomTokenGeneratorStrategy.TOKEN));
    }

    /**
     * Returns the same string on every call, so every access token it produces is identical.
     */
    public static class CustomTokenGeneratorStrategy implements TokenGeneratorStrategy {
        public static final String TOKEN = "SINGLE_TOKEN";

        @Override
        public String generateToken() {
            return TOKEN;
        }
    }
}

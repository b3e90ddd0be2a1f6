/*
 * Checks that a token obtained through the authorization-code flow under this test's configuration
 * file is accepted at PROTECTED_RESOURCE_PATH but refused at a second protected path.
 */
package com.garletia.modules.oauth2.provider;

import java.util.List;
import java.util.Map;

import net.smartam.leeloo.client.request.OAuthClientRequest;
import net.smartam.leeloo.common.message.types.GrantType;

import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Test;

public class DifferentTokenSecurityProvidersTestCase extends AbstractOAuth2ProviderModuleTestCase {

    /**
     * Second protected path; the test expects it to answer 401 with body "token not in security
     * provider" for the token granted here.
     */
    private static final String PROTECTED_RESOURCE_PATH_2 = "/protected2";

    @Override
    protected String doGetConfigFile() {
        return "oauth2-different-token-security-provider-config.xml";
    }

    /**
     * Logs in at the authorization endpoint and expects a 302 with a code, then exchanges the code
     * at the token endpoint and expects 200. It then presents the same token to both protected
     * paths.
     */
    @Test
    public void TokenGrantedByOneProviderDoesNotWorkWithOther() throws Exception {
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
                .setCode(authorizationCode)
                .setClientId(TEST_CLIENT_ID)
                .setClientSecret(TEST_CLIENT_SECRET)
                .setRedirectURI(TEST_REDIRECT_URI)
                .buildBodyMessage();
        PostMethod postToken = postOAuthClientRequestExpectingStatus(oAuthClientRequest, HttpStatus.SC_OK);
        // The token response must carry no scope and no refresh token before its access_token is
        // read.
        Map<String, Object> tokenResponse = validateSuccessfulTokenResponseNoScopeNoRefresh(getContentAsMap(postToken));
        String accessToken = (String) tokenResponse.get("access_token");

        // The token travels as a query parameter, the same way accessProtectedResource sends it.
        GetMethod getProtectedResource = new GetMethod(getProtectedResourceURL(PROTECTED_RESOURCE_PATH) + "?access_token=" + accessToken);
        executeHttpMethodExpectingStatus(getProtectedResource, HttpStatus.SC_OK);
        MatcherAssert.assertThat(getProtectedResource.getResponseBodyAsString(), Matchers.is(Matchers.equalTo(PROTECTED_RESOURCE_CONTENT)));
        // Same token on the second path: a 401 with that exact body is expected, not a generic
        // failure.
        getProtectedResource = new GetMethod(getProtectedResourceURL(PROTECTED_RESOURCE_PATH_2) + "?access_token=" + accessToken);
        executeHttpMethodExpectingStatus(getProtectedResource, HttpStatus.SC_UNAUTHORIZED);
        MatcherAssert.assertThat(getProtectedResource.getResponseBodyAsString(), Matchers.is(Matchers.equalTo("token not in security provider")));
    }
}

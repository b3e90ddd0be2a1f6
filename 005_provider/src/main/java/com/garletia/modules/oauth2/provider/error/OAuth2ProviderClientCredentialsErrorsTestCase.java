/*
 * Tests how the token endpoint rejects badly authenticated client_credentials requests. Before
 * each test the shared client is given that grant type and stored again, so a failure cannot come
 * from the grant type being unauthorized. Each test starts from a fresh builder holding only the
 * grant_type parameter. It adds client credentials in the form body, in a Basic Authorization
 * header, in both, or in neither. It then checks the response status and the error and
 * error_description fields of the returned body: status 400 by default, and 401 where the bad
 * credentials came only in the header.
 */
package com.garletia.modules.oauth2.provider.error;

import com.garletia.modules.oauth2.provider.AbstractOAuth2ProviderModuleTestCase;
import com.garletia.modules.oauth2.provider.api.Constants;

import java.util.Collections;

import net.smartam.leeloo.client.request.OAuthClientRequest;

import org.apache.commons.httpclient.methods.PostMethod;
import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Before;
import org.junit.Test;

public class OAuth2ProviderClientCredentialsErrorsTestCase extends AbstractOAuth2ProviderModuleTestCase
{

    @Override
    protected String doGetConfigFile()
    {
        return "client-credentials-errors-config.xml";
    }

    @Before
    public void setupClient()
    {
        // Authorize the Client Credentials grant type since all tests here are for that grant type
        this.client.getAuthorizedGrantTypes().add(Constants.RequestGrantType.CLIENT_CREDENTIALS);
        // Runs after the set is changed, so the stored client carries the new grant type before
        // any test request reaches the endpoint.
        updateClientInOS();
    }

    /**
     * Returns a new builder on every call, so credentials added by one test never reach another;
     * grant_type is set as a raw parameter.
     */
    private OAuthClientRequest.TokenRequestBuilder baseRequest() {
        OAuthClientRequest.TokenRequestBuilder builder = OAuthClientRequest.tokenLocation(getTokenEndpointURL());
        builder.setParameter("grant_type", "client_credentials");
        return builder;
    }

    /**
     * Both checks are substring matches on the raw body text, and they omit the closing quote. For
     * example, the expected value invalid_client matches a body containing
     * "error":"invalid_client", and it would also match any longer value that starts the same way.
     */
    private void assertErrorInRequest(OAuthClientRequest oAuthClientRequest, String expectedError, String expectedDescription, int expectedErrorCode) throws Exception
    {
        final PostMethod response = postOAuthClientRequestExpectingStatus(oAuthClientRequest, expectedErrorCode);
        MatcherAssert.assertThat(response.getResponseBodyAsString(), Matchers.containsString("\"error\":\"" + expectedError));
        MatcherAssert.assertThat(response.getResponseBodyAsString(), Matchers.containsString("\"error_description\":\"" + expectedDescription));
    }

    /**
     * Covers the common case, where the endpoint reports the error with status 400.
     */
    private void assertErrorInRequest(OAuthClientRequest oAuthClientRequest, String expectedError, String expectedDescription) throws Exception
    {
        assertErrorInRequest(oAuthClientRequest, expectedError, expectedDescription, 400);
    }

    private void assertInvalidRequest(OAuthClientRequest oAuthClientRequest, String expectedDescription) throws Exception
    {
        assertErrorInRequest(oAuthClientRequest, "invalid_request", expectedDescription);
    }

    private void assertInvalidClient(OAuthClientRequest oAuthClientRequest, String expectedDescription) throws Exception
    {
        assertErrorInRequest(oAuthClientRequest, "invalid_client", expectedDescription);
    }

    @Test
    public void missingAuthentication() throws Exception
    {
        // Act and Assert
        assertInvalidClient(baseRequest().buildBodyMessage(), "No client identification nor authentication found");
    }

    @Test
    public void multipleAuthenticationMethods() throws Exception
    {
        // Arrange
        OAuthClientRequest request = baseRequest()
                .setClientId("clientId1") // Include ClientId and Secret
                .setClientSecret("clientSecret1")
                .buildBodyMessage();
        // Sends the same client's credentials in both the body and the Basic header; having two
        // ways of authenticating at once gives invalid_request rather than invalid_client.
        request.setHeaders(Collections.singletonMap(
                "Authorization", getValidBasicAuthHeaderValue("clientId1", "clpwd+%")));
        // Act and Assert
        assertInvalidRequest(request, "Multiple client authentications found");
    }

    @Test
    public void unregisteredClientIdWithSecret() throws Exception
    {
        // Arrange
        OAuthClientRequest request = baseRequest()
                .setClientId("unregisteredClient")
                .setClientSecret("clientSecret1").buildBodyMessage();
        // Act and Assert
        assertInvalidClient(request, "Invalid credentials");
    }

    @Test
    public void unregisteredClientIdInAuthenticationHeader() throws Exception
    {
        // Arrange
        OAuthClientRequest request = baseRequest().buildBodyMessage();
        // The same unknown-client case as the body variant, but because the credentials come only
        // through the header the expected status is 401, not 400.
        request.setHeaders(
                Collections.singletonMap("Authorization", getValidBasicAuthHeaderValue("unregisteredClientId", "clpwd+%")));
        // Act and Assert
        assertErrorInRequest(request, "invalid_client", "Invalid credentials", 401);
    }

    @Test
    public void unauthorizedClientWithSecret() throws Exception
    {
        // Arrange
        OAuthClientRequest request = baseRequest().setClientId("clientId1").setClientSecret("wrongSecret")
                .buildBodyMessage();
        // Act and Assert
        assertInvalidClient(request, "Invalid credentials");
    }

    @Test
    public void unauthorizedClientWithAuthorizationHeader() throws Exception
    {
        // Arrange
        OAuthClientRequest request = baseRequest().buildBodyMessage();
        // A known client id with a wrong secret in the header gives 401, whereas the same mistake
        // in the body gives 400.
        request.setHeaders(
                Collections.singletonMap("Authorization", getValidBasicAuthHeaderValue("clientId1", "wrongSecret")));
        // Act and Assert
        assertErrorInRequest(request, "invalid_client", "Invalid credentials", 401);
    }

}

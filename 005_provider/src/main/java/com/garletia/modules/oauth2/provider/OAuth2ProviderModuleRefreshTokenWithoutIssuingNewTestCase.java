/*
 * Runs the authorization code flow and a refresh against
 * oauth2-refresh-token-without-issuing-new-tests-config.xml, where a refresh returns a new access
 * token but keeps the same refresh token. The test then waits and checks that the old refresh
 * token and both access tokens are rejected. Setup adds the authorization code and refresh grant
 * types to the shared client and saves it with updateClientInOS before any request.
 */
package com.garletia.modules.oauth2.provider;

import com.garletia.modules.oauth2.provider.api.Constants;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.smartam.leeloo.client.request.OAuthClientRequest;
import net.smartam.leeloo.common.exception.OAuthSystemException;
import net.smartam.leeloo.common.message.types.GrantType;

import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.hamcrest.CoreMatchers;
import org.hamcrest.MatcherAssert;
import org.junit.Test;
import org.mule.runtime.http.api.HttpConstants;

public class OAuth2ProviderModuleRefreshTokenWithoutIssuingNewTestCase extends AbstractOAuth2ProviderModuleTestCase {

  private static final String PROTECTED_RESOURCE_PATH = "/protected";

  @Override
  protected String doGetConfigFile() {
    return "oauth2-refresh-token-without-issuing-new-tests-config.xml";
  }

  @Override
  protected void doSetUp() throws Exception {
    super.doSetUp();
    client.getAuthorizedGrantTypes().add(Constants.RequestGrantType.AUTHORIZATION_CODE);
    // The client must be allowed the refresh grant, or the refresh request below would be refused.
    client.getAuthorizedGrantTypes().add(Constants.RequestGrantType.REFRESH_TOKEN);
    updateClientInOS();
  }

  @Test
  public void performAuthorizationCodeGrantOAuth2DanceAndTestRefreshToken() throws Exception {
    // The resource owner's credentials are posted to the authorization endpoint. A 302 redirect
    // carrying the code is expected.
    OAuthClientRequest authorizationRequest =
        OAuthClientRequest.authorizationLocation(getAuthorizationEndpointUrl()).setResponseType("code").setClientId("clientId1")
            .setRedirectURI("http://fake/redirect").setParameter("username", "rousr").setParameter("password", "ropwd+%")
            .buildBodyMessage();
    PostMethod postCredentials =
        postOAuthClientRequestExpectingStatus(authorizationRequest, HttpConstants.HttpStatus.MOVED_TEMPORARILY.getStatusCode());
    Map<String, List<String>> authorizationResponse = validateSuccessfulLoginResponse(postCredentials, "code");
    String authorizationCode = authorizationResponse.get("code").get(0);

    // The client id and secret are sent as body parameters in this exchange.
    OAuthClientRequest tokenExchangeRequest =
        OAuthClientRequest.tokenLocation(getTokenEndpointURL()).setGrantType(GrantType.AUTHORIZATION_CODE).setCode(authorizationCode)
            .setClientId("clientId1").setClientSecret("clientSecret1").setRedirectURI("http://fake/redirect")
            .buildBodyMessage();

    doGetAccessTokenAndTryRefreshIt(tokenExchangeRequest);
  }

  /**
   * Walks one token pair through a refresh that keeps the refresh token, then through the later
   * rejection of both access tokens and the kept refresh token.
   */
  private void doGetAccessTokenAndTryRefreshIt(final OAuthClientRequest tokenExchangeRequest)
      throws IOException, OAuthSystemException, InterruptedException {
    PostMethod postToken = postOAuthClientRequestExpectingStatus(tokenExchangeRequest, HttpConstants.HttpStatus.OK.getStatusCode());
    @SuppressWarnings("unchecked")
    Map<String, Object> tokenResponse = validateSuccessfulTokenResponseNoScope(getContentAsMap(postToken), true);
    String accessToken1 = (String) tokenResponse.get("access_token");
    String refreshToken1 = (String) tokenResponse.get("refresh_token");

    // The first access token must work before any refresh.
    GetMethod getProtectedResource = new GetMethod(getProtectedResourceURL(PROTECTED_RESOURCE_PATH) + "?access_token=" +
        accessToken1);
    executeHttpMethodExpectingStatus(getProtectedResource, HttpConstants.HttpStatus.OK.getStatusCode());
    // Check response
    MatcherAssert.assertThat("accessing::protected_resource",
                             CoreMatchers.equalTo(getProtectedResource.getResponseBodyAsString()));

    OAuthClientRequest refreshTokenRequest =
        OAuthClientRequest.tokenLocation(getTokenEndpointURL()).setGrantType(GrantType.REFRESH_TOKEN).setRefreshToken(refreshToken1)
            .buildBodyMessage();
    // The refresh is authenticated with the client's Basic credentials.
    refreshTokenRequest
        .setHeaders(Collections.singletonMap("Authorization", getValidBasicAuthHeaderValue("clientId1", "clpwd+%")));

    postToken = postOAuthClientRequestExpectingStatus(refreshTokenRequest, HttpConstants.HttpStatus.OK.getStatusCode());
    @SuppressWarnings("unchecked")
    Map<String, Object> newTokenResponse = validateSuccessfulTokenResponseNoScope(getContentAsMap(postToken), true);
    String accessToken2 = (String) newTokenResponse.get("access_token");
    String refreshToken2 = (String) newTokenResponse.get("refresh_token");

    // The access token must change while the refresh token stays the same. This is the behavior of
    // this config, unlike the rotating config in the sibling test class.
    MatcherAssert.assertThat(accessToken2, CoreMatchers.not(CoreMatchers.equalTo(accessToken1)));
    MatcherAssert.assertThat(refreshToken2, CoreMatchers.equalTo(refreshToken1));

    getProtectedResource = new GetMethod(getProtectedResourceURL(PROTECTED_RESOURCE_PATH) + "?access_token=" + accessToken2);
    executeHttpMethodExpectingStatus(getProtectedResource, HttpConstants.HttpStatus.OK.getStatusCode());
    // Check response
    MatcherAssert.assertThat("accessing::protected_resource",
                             CoreMatchers.equalTo(getProtectedResource.getResponseBodyAsString()));

    // The five-second pause comes before the checks that expect every token to be rejected. Token
    // lifetimes are set in the config file, so shortening this pause could make those checks fail.
    Thread.sleep(5000L);

    refreshTokenRequest =
        OAuthClientRequest.tokenLocation(getTokenEndpointURL()).setGrantType(GrantType.REFRESH_TOKEN).setRefreshToken(refreshToken1)
            .buildBodyMessage();
    refreshTokenRequest
        .setHeaders(Collections.singletonMap("Authorization", getValidBasicAuthHeaderValue("clientId1", "clpwd+%")));

    // The same refresh token that worked before must now give 400.
    postOAuthClientRequestExpectingStatus(refreshTokenRequest, HttpConstants.HttpStatus.BAD_REQUEST.getStatusCode());

    getProtectedResource = new GetMethod(getProtectedResourceURL(PROTECTED_RESOURCE_PATH) + "?access_token=" + accessToken1);
    // Both the original and the refreshed access token must now be refused with 401, so refreshing
    // did not extend the life of either one.
    executeHttpMethodExpectingStatus(getProtectedResource, HttpConstants.HttpStatus.UNAUTHORIZED.getStatusCode());

    getProtectedResource = new GetMethod(getProtectedResourceURL(PROTECTED_RESOURCE_PATH) + "?access_token=" + accessToken2);
    executeHttpMethodExpectingStatus(getProtectedResource, HttpConstants.HttpStatus.UNAUTHORIZED.getStatusCode());
  }
}

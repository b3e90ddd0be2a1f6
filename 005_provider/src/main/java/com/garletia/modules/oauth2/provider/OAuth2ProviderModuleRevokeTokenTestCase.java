/*
 * Checks that revoking either token of an issued pair makes both unusable. Each test first runs
 * the authorization-code flow against the provider's HTTP endpoints and proves the new access
 * token works on the protected resource. It then passes one token to the "revokeToken" flow.
 * Afterwards the access token must get 401 from the protected resource, and a refresh-token grant
 * with the refresh token must get 400. The shared helper returns the whole token response map, so
 * both tests can read the access and refresh tokens from the same dance.
 */
package com.garletia.modules.oauth2.provider;

import static net.smartam.leeloo.client.request.OAuthClientRequest.authorizationLocation;
import static net.smartam.leeloo.client.request.OAuthClientRequest.tokenLocation;
import static net.smartam.leeloo.common.message.types.GrantType.AUTHORIZATION_CODE;
import static net.smartam.leeloo.common.message.types.GrantType.REFRESH_TOKEN;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.smartam.leeloo.client.request.OAuthClientRequest;
import net.smartam.leeloo.common.exception.OAuthSystemException;

import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.junit.Test;
import org.mule.runtime.http.api.HttpConstants.HttpStatus;

public class OAuth2ProviderModuleRevokeTokenTestCase extends AbstractOAuth2ProviderModuleTestCase {

  /**
   * Path appended to getProtectedResourceURL for the check after revocation.
   */
  private static final String PROTECTED_RESOURCE_PATH = "/protected";

  @Override
  protected String doGetConfigFile() {
    return "oauth2-revoke-token-tests-http-config.xml";
  }

  /**
   * Joins the protocol, "://localhost:", the port number and the path, so every endpoint URL in
   * this test points at the local server.
   */
  @Override
  protected String buildURL(final String path) {
    return getProtocol() + "://localhost:" + port.getNumber() + path;
  }

  @Test
  public void revokeAccessTokenAndValidate() throws Exception {
    final Map<String, Object> tokenResponse = performAuthorizationCodeOAuth2DanceAndAccessProtectedResource();

    String accessToken = (String) tokenResponse.get("access_token");
    String refreshToken = (String) tokenResponse.get("refresh_token");

    // The token is used once more just before revocation, so the later 401 can only come from the
    // revoke step.
    accessProtectedResource(accessToken);

    // The flow takes the raw token string as its payload; here it is the access token.
    flowRunner("revokeToken").withPayload(accessToken).run();

    GetMethod getProtectedResource =
        new GetMethod(getProtectedResourceURL(PROTECTED_RESOURCE_PATH) + "?access_token=" + accessToken);
    executeHttpMethodExpectingStatus(getProtectedResource, HttpStatus.UNAUTHORIZED.getStatusCode());

    // Revoking the access token must also invalidate the refresh token issued with it.
    useInvalidRefreshToken(refreshToken);
  }

  @Test
  public void revokeRefreshTokenAndValidate() throws Exception {
    final Map<String, Object> tokenResponse = performAuthorizationCodeOAuth2DanceAndAccessProtectedResource();

    String accessToken = (String) tokenResponse.get("access_token");
    String refreshToken = (String) tokenResponse.get("refresh_token");

    // Here the refresh token is revoked, and the access token from the same response must fail as
    // well.
    flowRunner("revokeToken").withPayload(refreshToken).run();

    GetMethod getProtectedResource =
        new GetMethod(getProtectedResourceURL(PROTECTED_RESOURCE_PATH) + "?access_token=" + accessToken);
    executeHttpMethodExpectingStatus(getProtectedResource, HttpStatus.UNAUTHORIZED.getStatusCode());

    useInvalidRefreshToken(refreshToken);
  }

  /**
   * Sends a refresh_token grant for the given token and requires a 400 response, which is how both
   * tests show the refresh token is no longer accepted.
   */
  private void useInvalidRefreshToken(String refreshToken) throws OAuthSystemException, IOException {
    OAuthClientRequest oAuthClientRequest = tokenLocation(getTokenEndpointURL())
        .setGrantType(REFRESH_TOKEN).setRefreshToken(refreshToken).buildBodyMessage();
    // The client authenticates with a Basic Authorization header; the body holds only the grant
    // type and refresh token.
    oAuthClientRequest.setHeaders(Collections.singletonMap("Authorization",
                                                           getValidBasicAuthHeaderValue("clientId1", "clpwd+%")));
    postOAuthClientRequestExpectingStatus(oAuthClientRequest, HttpStatus.BAD_REQUEST.getStatusCode());
  }

  /**
   * Posts user credentials to the authorization endpoint and expects a 302 whose redirect carries
   * a code. It then exchanges that code, with client id and secret in the body, for a 200 token
   * response. Finally it uses the access token once and returns the parsed response map.
   */
  private Map<String, Object> performAuthorizationCodeOAuth2DanceAndAccessProtectedResource() throws Exception {
    OAuthClientRequest authorizationRequest = authorizationLocation(getAuthorizationEndpointUrl())
        .setResponseType("code")
        .setClientId("clientId1")
        .setRedirectURI("http://fake/redirect")
        .setParameter("username", "rousr")
        .setParameter("password", "ropwd+%")
        .buildBodyMessage();

    PostMethod postCredentials = postOAuthClientRequestExpectingStatus(authorizationRequest,
                                                                       HttpStatus.MOVED_TEMPORARILY.getStatusCode());
    Map<String, List<String>> authorizationResponse = validateSuccessfulLoginResponse(postCredentials, "code");
    // The parsed redirect parameters are multi-valued; the first "code" value is the authorization
    // code.
    String authorizationCode = authorizationResponse.get("code").get(0);

    OAuthClientRequest oAuthClientRequest = tokenLocation(getTokenEndpointURL())
        .setGrantType(AUTHORIZATION_CODE)
        .setCode(authorizationCode)
        .setClientId("clientId1")
        .setClientSecret("clientSecret1")
        .setRedirectURI("http://fake/redirect")
        .buildBodyMessage();

    PostMethod postToken = postOAuthClientRequestExpectingStatus(oAuthClientRequest, HttpStatus.OK.getStatusCode());
    final Map<String, Object> tokenResponse = validateSuccessfulTokenResponseNoScope(getContentAsMap(postToken), true);

    String accessToken = (String) tokenResponse.get("access_token");

    accessProtectedResource(accessToken);

    return tokenResponse;
  }
}

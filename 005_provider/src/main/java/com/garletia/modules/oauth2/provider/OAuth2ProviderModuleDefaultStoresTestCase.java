/*
 * Runs the authorization code flow with no scope against a provider configured by
 * oauth2-default-stores-tests-http-config.xml, then uses the issued token on a protected resource.
 * The overrides point the base class at this test's own Mule context and at localhost URLs on the
 * allocated port, and the token response is parsed directly with Gson.
 */
package com.garletia.modules.oauth2.provider;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.Map;

import net.smartam.leeloo.client.request.OAuthClientRequest;
import net.smartam.leeloo.common.message.types.GrantType;

import org.apache.commons.httpclient.methods.PostMethod;
import org.junit.Test;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.http.api.HttpConstants;
import org.mule.tck.junit4.AbstractMuleContextTestCase;

public class OAuth2ProviderModuleDefaultStoresTestCase extends AbstractOAuth2ProviderModuleTestCase {
  private static final String PROTECTED_RESOURCE_PATH = "/protected";

  @Override
  protected String doGetConfigFile() {
    return "oauth2-default-stores-tests-http-config.xml";
  }

  @Override
  protected MuleContext getMuleContextOfTestedApplication() {
    // Returns the static context from AbstractMuleContextTestCase, so the base class works with
    // the context this test case runs in.
    return AbstractMuleContextTestCase.muleContext;
  }

  @Override
  protected String buildURL(final String path) {
    return getProtocol() + "://localhost:" + this.port.getNumber() + path;
  }

  @Test
  public void performAuthorizationCodeOAuth2DanceAndAccessProtectedResource() throws Exception {
    OAuthClientRequest authorizationRequest = OAuthClientRequest.authorizationLocation(getAuthorizationEndpointUrl())
            .setResponseType("code")
            .setClientId("clientId1")
            .setRedirectURI("http://fake/redirect")
            .setParameter("username", "rousr")
            .setParameter("password", "ropwd+%")
            .buildBodyMessage();

    // Credentials in the body make the authorize endpoint redirect with 302; the code is the first
    // code value of the parsed redirect.
    PostMethod postCredentials = postOAuthClientRequestExpectingStatus(authorizationRequest, HttpConstants.HttpStatus.MOVED_TEMPORARILY.getStatusCode());

    Map<String, List<String>> authorizationResponse = validateSuccessfulLoginResponse(postCredentials, "code");

    final String authorizationCode = authorizationResponse.get("code").get(0);

    OAuthClientRequest oAuthClientRequest = OAuthClientRequest.tokenLocation(getTokenEndpointURL())
            .setGrantType(GrantType.AUTHORIZATION_CODE)
            .setCode(authorizationCode)
            .setClientId("clientId1")
            .setClientSecret("clientSecret1")
            .setRedirectURI("http://fake/redirect")
            .buildBodyMessage();

    PostMethod postToken = postOAuthClientRequestExpectingStatus(oAuthClientRequest, HttpConstants.HttpStatus.OK.getStatusCode());

    // The anonymous TypeToken subclass keeps the Map<String, Object> type so Gson builds a map; no
    // scope was requested, so the check expects none and no refresh token.
    Map<String, Object> tokenResponse = validateSuccessfulTokenResponseNoScopeNoRefresh(new Gson().fromJson(postToken.getResponseBodyAsString(), new TypeToken<Map<String, Object>>() {
    }.getType()));

    final String accessToken = (String) tokenResponse.get("access_token");

    accessProtectedResource(accessToken);
  }
}

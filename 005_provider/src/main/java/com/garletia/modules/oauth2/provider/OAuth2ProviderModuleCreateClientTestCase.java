/*
 * Drives client registration through Mule flows, then runs the authorization-code flow against the
 * registered client. The full test registers a confidential client, posts resource-owner
 * credentials to get a code, and exchanges that code for an access token. It then uses the token
 * on the protected resource and finally removes the client through a flow. The two remaining tests
 * only run a registration flow, one for a public client and one for a confidential client. They
 * pass if the flow completes without throwing.
 */
package com.garletia.modules.oauth2.provider;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.smartam.leeloo.client.request.OAuthClientRequest;
import net.smartam.leeloo.common.message.types.GrantType;

import org.apache.commons.httpclient.methods.PostMethod;
import org.junit.Test;
import org.mule.functional.api.flow.FlowRunner;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.http.api.HttpConstants;
import org.mule.tck.junit4.AbstractMuleContextTestCase;

public class OAuth2ProviderModuleCreateClientTestCase extends AbstractOAuth2ProviderModuleTestCase {

  private static final String PROTECTED_RESOURCE_PATH = "/protected";

  @Override
  protected String doGetConfigFile() {
    return "oauth2-create-client-tests-http-config.xml";
  }

  @Override
  protected MuleContext getMuleContextOfTestedApplication() {
    return AbstractMuleContextTestCase.muleContext;
  }

  @Override
  protected String buildURL(final String path) {
    return getProtocol() + "://localhost:" + port.getNumber() + path;
  }

  @Test
  public void performAuthorizationCodeOAuth2DanceAndAccessProtectedResource() throws Exception {
    // The secret registered here must match the one getAccessToken sends to the token endpoint, or
    // the token request does not get its 200.
    registerClient("registerClient", "CONFIDENTIAL", "clientSecret1");
    String accessToken = getAccessToken();
    accessProtectedResource(accessToken);
    // Deletion runs only when every earlier step succeeded, because any failure throws first.
    deleteClient();
  }

  @Test
  public void registerPublicClientWithNoSecurityProvider() throws Exception {
    // The public client is registered with a null secret.
    registerClient("registerClientNoSecurityProvider", "PUBLIC", null);
  }

  @Test
  public void registerConfidentialClientWithSecretNoSecurityProvider() throws Exception {
    registerClient("registerClientNoSecurityProvider", "CONFIDENTIAL", "clientSecret1");
  }

  private String getAccessToken() throws Exception {
    // Send the resource owner credentials to the authorization endpoint. The request will return back
    // an URL with a code to be used to request an access token
    OAuthClientRequest authorizationRequest = OAuthClientRequest.authorizationLocation(getAuthorizationEndpointUrl())
        .setResponseType("code")
        .setClientId("clientId1")
        .setRedirectURI("http://fake/redirect")
        .setParameter("username", "rousr")
        .setParameter("password", "ropwd+%")
        .buildBodyMessage();

    // Posting the credentials must return a 302 whose redirect carries the code.
    // validateSuccessfulLoginResponse returns the redirect parameters as a multi-valued map, and
    // the first code value is used.
    PostMethod postCredentials = postOAuthClientRequestExpectingStatus(authorizationRequest,
                                                                       HttpConstants.HttpStatus.MOVED_TEMPORARILY.getStatusCode());
    Map<String, List<String>> authorizationResponse = validateSuccessfulLoginResponse(postCredentials, "code");
    String authorizationCode = authorizationResponse.get("code").get(0);


    // Request the access token to the token endpoint. The code and client secret are needed.
    OAuthClientRequest oAuthClientRequest = OAuthClientRequest.tokenLocation(getTokenEndpointURL())
        .setGrantType(GrantType.AUTHORIZATION_CODE)
        .setCode(authorizationCode)
        .setClientId("clientId1")
        .setClientSecret("clientSecret1")
        .setRedirectURI("http://fake/redirect")
        .buildBodyMessage();

    // The code, client id, secret and redirect URI must all match what was issued and registered.
    // Only a 200 response is accepted.
    PostMethod postToken = postOAuthClientRequestExpectingStatus(oAuthClientRequest, HttpConstants.HttpStatus.OK.getStatusCode());
    Map<String, Object> tokenResponse = validateSuccessfulTokenResponseNoScopeNoRefresh(getContentAsMap(postToken));

    String accessToken = (String) tokenResponse.get("access_token");
    return accessToken;
  }

  private void deleteClient() throws Exception {
    flowRunner("deleteClient")
        .withVariable("CLIENT_ID", "clientId1")
        .run();
  }

  /**
   * Passes the client fields to the named flow as variables, with the shared client object as
   * payload. Grant types and redirect URIs are lists of one entry each. clientSecret may be null,
   * as it is for the public client.
   */
  private void registerClient(String flow, final String clientType, final String clientSecret) throws Exception {
    flowRunner(flow)
        .withVariable("CLIENT_ID", "clientId1")
        .withVariable("CLIENT_SECRET", clientSecret)
        .withVariable("CLIENT_PRINCIPAL", "clusr")
        .withVariable("CLIENT_TYPE", clientType)
        .withVariable("AUTHORIZED_GRANT_TYPES", Collections.singletonList("AUTHORIZATION_CODE"))
        .withVariable("REDIRECT_URIS", Collections.singletonList("http://fake/redirect"))
        .withPayload(client)
        .run();
  }

}

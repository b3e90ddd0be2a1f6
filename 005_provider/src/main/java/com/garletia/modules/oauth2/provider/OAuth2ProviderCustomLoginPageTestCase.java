/*
 * Checks that the authorization endpoint serves the custom login page from this config. Setup
 * gives the shared client the USER scope and the AUTHORIZATION_CODE grant, then calls
 * updateClientInOS so the provider sees them. The test then opens the authorization page with a
 * GET carrying the request in the query string and inspects the returned body.
 */
package com.garletia.modules.oauth2.provider;

import com.garletia.modules.oauth2.provider.api.Constants;

import net.smartam.leeloo.client.request.OAuthClientRequest;

import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.lang3.RandomStringUtils;
import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Test;
import org.mule.runtime.http.api.HttpConstants;

public class OAuth2ProviderCustomLoginPageTestCase extends AbstractOAuth2ProviderModuleTestCase {

  @Override
  protected String doGetConfigFile() {
    return "oauth2-custom-login-page-config.xml";
  }


  @Override
  protected void doSetUp() throws Exception {
    super.doSetUp();
    client.getScopes().add("USER");
    client.getAuthorizedGrantTypes().add(Constants.RequestGrantType.AUTHORIZATION_CODE);
    updateClientInOS();
  }

  @Test
  public void accessDefaultLoginPageWithScopeSuccess() throws Exception {
    final String clientName = RandomStringUtils.randomAlphanumeric(20);
    client.setClientName(clientName);
    updateClientInOS();

    // buildQueryMessage puts the parameters into the URL, so a plain GET on getLocationUri carries
    // them. The requested scope is the one granted in doSetUp.
    OAuthClientRequest authorizationRequest = OAuthClientRequest.authorizationLocation(getAuthorizationEndpointUrl())
        .setResponseType("code")
        .setClientId("clientId1")
        .setRedirectURI("http://fake/redirect")
        .setScope("USER")
        .buildQueryMessage();

    // Send a request to access the resource owner authorization page. The request will return the login page.
    GetMethod getAuthorization = new GetMethod(authorizationRequest.getLocationUri());

    executeHttpMethodExpectingStatus(getAuthorization, HttpConstants.HttpStatus.OK.getStatusCode());


    String responseBody = getAuthorization.getResponseBodyAsString();
    // The page is accepted when its body contains @font-face. No other part of the page is
    // asserted.
    MatcherAssert.assertThat(responseBody, Matchers.containsString("@font-face"));

  }

}

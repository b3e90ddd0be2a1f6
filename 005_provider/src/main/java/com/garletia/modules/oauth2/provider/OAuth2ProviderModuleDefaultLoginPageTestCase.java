/*
 * Checks the default login page that the authorization endpoint returns when no custom page is
 * configured. Setup gives the shared client the USER scope and the AUTHORIZATION_CODE grant and
 * calls updateClientInOS. The test stores a random client name, then GETs the authorization page
 * with the request in the query string. It asserts an HTML content type, the rendered scope, the
 * client name and a hidden-form copy of each request value.
 */
package com.garletia.modules.oauth2.provider;

import com.garletia.modules.oauth2.provider.api.Constants;

import net.smartam.leeloo.client.request.OAuthClientRequest;

import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.lang3.RandomStringUtils;
import org.hamcrest.CoreMatchers;
import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.hamcrest.core.AllOf;
import org.junit.Test;
import org.mule.runtime.api.metadata.MediaType;
import org.mule.runtime.http.api.HttpConstants;

public class OAuth2ProviderModuleDefaultLoginPageTestCase extends AbstractOAuth2ProviderModuleTestCase {

  @Override
  protected String doGetConfigFile() {
    return "oauth2-default-login-page-config.xml";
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
    // A random 20-character name means the later containsString check proves the page shows the
    // stored client name and not fixed text.
    final String clientName = RandomStringUtils.randomAlphanumeric(20);
    client.setClientName(clientName);
    updateClientInOS();

    OAuthClientRequest authorizationRequest = OAuthClientRequest.authorizationLocation(getAuthorizationEndpointUrl())
        .setResponseType("code")
        .setClientId("clientId1")
        .setRedirectURI("http://fake/redirect")
        .setScope("USER")
        .buildQueryMessage();

    // Send a request to access the resource owner authorization page. The request will return the login page.
    GetMethod getAuthorization = new GetMethod(authorizationRequest.getLocationUri());

    executeHttpMethodExpectingStatus(getAuthorization, HttpConstants.HttpStatus.OK.getStatusCode());

    // The Content-Type header is compared for exact equality with the HTML media type string, not
    // for containment.
    MatcherAssert.assertThat(getAuthorization.getResponseHeader("Content-Type").getValue(),
                             Matchers.is(CoreMatchers.equalTo(MediaType.HTML.toRfcString())));


    String responseBody = getAuthorization.getResponseBodyAsString();
    // The body is HTML
    MatcherAssert.assertThat(responseBody, AllOf.allOf(CoreMatchers.containsString("<html>"),
                                                       CoreMatchers.containsString("<li>USER</li>"), // The scope
                                                       CoreMatchers.containsString(clientName),
                                                       CoreMatchers.containsString("Popular Social Network")));

    // The form contains all the information from the request
    assertHasFormFieldContaining(responseBody, "code");
    // The client id, redirect URI and scope each have to appear in a form field, so the form can
    // carry the request back when it is submitted.
    assertHasFormFieldContaining(responseBody, "clientId1");
    assertHasFormFieldContaining(responseBody, "http://fake/redirect");
    assertHasFormFieldContaining(responseBody, "USER");

  }

}

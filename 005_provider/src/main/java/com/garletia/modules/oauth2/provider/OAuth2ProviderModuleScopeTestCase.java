/*
 * Checks how the provider, under a scope-aware configuration, enforces OAuth2 scopes at the
 * authorization endpoint, the token endpoint and three protected paths. doSetUp gives the shared
 * client the USER scope and the authorization-code grant and saves it with updateClientInOS. Tests
 * that change the client or stored tokens must save them again before making requests.
 * Authorization errors come back as query parameters on a 302 redirect, which the tests read from
 * the Location header. The full grant tests (code, implicit, password, client credentials) each
 * end by probing the no-scope, scopes and forbidden-scope paths with the issued token.
 */
package com.garletia.modules.oauth2.provider;

import static net.smartam.leeloo.client.request.OAuthClientRequest.authorizationLocation;
import static net.smartam.leeloo.client.request.OAuthClientRequest.tokenLocation;
import static net.smartam.leeloo.common.message.types.GrantType.AUTHORIZATION_CODE;
import static net.smartam.leeloo.common.message.types.GrantType.PASSWORD;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.not;
import static org.hamcrest.Matchers.nullValue;
import static org.hamcrest.core.AllOf.allOf;

import com.garletia.modules.oauth2.provider.api.Constants;
import com.garletia.modules.oauth2.provider.api.token.AccessTokenStoreHolder;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.smartam.leeloo.client.request.OAuthClientRequest;

import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.lang3.RandomStringUtils;
import org.junit.Test;
import org.mule.runtime.api.metadata.MediaType;
import org.mule.runtime.http.api.HttpConstants.HttpStatus;

public class OAuth2ProviderModuleScopeTestCase extends AbstractOAuth2ProviderModuleTestCase {

  @Override
  protected String doGetConfigFile() {
    return "oauth2-scope-http-config.xml";
  }

  /**
   * super.doSetUp runs first so the shared client exists before it is changed. The changes reach
   * the provider only through updateClientInOS, so tests that alter the client call it again.
   */
  @Override
  protected void doSetUp() throws Exception {
    super.doSetUp();
    client.getScopes().add("USER");
    client.getAuthorizedGrantTypes().add(Constants.RequestGrantType.AUTHORIZATION_CODE);
    updateClientInOS();
  }

  @Test
  public void accessLoginPageClientAuthorizeNoScope() throws Exception {
    // With its scope set emptied and re-saved, the client counts as misconfigured. The provider
    // then answers with an error redirect (temporarily_unavailable) instead of a login page.
    client.getScopes().clear();
    updateClientInOS();

    OAuthClientRequest authorizationRequest = authorizationLocation(getAuthorizationEndpointUrl())
        .setResponseType("code")
        .setClientId("clientId1")
        .setRedirectURI("http://fake/redirect")
        .buildQueryMessage();

    GetMethod getAuthorization = new GetMethod(authorizationRequest.getLocationUri());
    // Redirects are not followed, so the 302 itself and its Location header can be inspected.
    getAuthorization.setFollowRedirects(false);
    executeHttpMethodExpectingStatus(getAuthorization, HttpStatus.MOVED_TEMPORARILY.getStatusCode());

    String location = getAuthorization.getResponseHeader("Location").getValue();
    assertThat(location, is(not(nullValue())));

    // decodeParameters turns the redirect's query into a map of value lists; get(0) reads the
    // first value of each parameter.
    Map<String, List<String>> urlParameters = decodeParameters(location);
    assertThat(urlParameters.get("error").get(0), is(equalTo("temporarily_unavailable")));
    assertThat(urlParameters.get("error_description").get(0), is(equalTo("Client configuration error")));
  }

  @Test
  public void accessLoginPageWithoutScopeFailure() throws Exception {
    // The request omits scope entirely, so the client's USER scope is never matched and the
    // provider reports invalid_request naming the missing parameter.
    OAuthClientRequest authorizationRequest = authorizationLocation(getAuthorizationEndpointUrl())
        .setResponseType("code")
        .setClientId("clientId1")
        .setRedirectURI("http://fake/redirect")
        .buildQueryMessage();

    GetMethod getAuthorization = new GetMethod(authorizationRequest.getLocationUri());
    getAuthorization.setFollowRedirects(false);
    executeHttpMethodExpectingStatus(getAuthorization, HttpStatus.MOVED_TEMPORARILY.getStatusCode());

    String location = getAuthorization.getResponseHeader("Location").getValue();
    assertThat(location, is(not(nullValue())));

    Map<String, List<String>> urlParameters = decodeParameters(location);
    assertThat(urlParameters.get("error").get(0), is(equalTo("invalid_request")));
    assertThat(urlParameters.get("error_description").get(0), is(equalTo("Missing mandatory parameter: scope")));
  }

  @Test
  public void accessLoginPageWithUnsupportedScopeFailure() throws Exception {
    // GUEST is not among the client's scopes (only USER was added in doSetUp), which yields
    // invalid_scope.
    OAuthClientRequest authorizationRequest = authorizationLocation(getAuthorizationEndpointUrl())
        .setResponseType("code")
        .setClientId("clientId1")
        .setRedirectURI("http://fake/redirect")
        .setScope("GUEST")
        .buildQueryMessage();

    GetMethod getAuthorization = new GetMethod(authorizationRequest.getLocationUri());
    getAuthorization.setFollowRedirects(false);
    executeHttpMethodExpectingStatus(getAuthorization, HttpStatus.MOVED_TEMPORARILY.getStatusCode());

    String location = getAuthorization.getResponseHeader("Location").getValue();
    assertThat(location, is(not(nullValue())));

    Map<String, List<String>> urlParameters = decodeParameters(location);
    assertThat(urlParameters.get("error").get(0), is(equalTo("invalid_scope")));
    // For invalid_scope the error_description parameter must be absent, not merely empty.
    assertThat(urlParameters.get("error_description"), is(nullValue()));
  }

  @Test
  public void accessLoginPageWithScopeSuccess() throws Exception {
    // A random 20-character name set on the client lets the page assertions prove this client's
    // name is rendered, rather than some fixed text.
    String clientName = RandomStringUtils.randomAlphanumeric(20);
    client.setClientName(clientName);
    updateClientInOS();

    OAuthClientRequest authorizationRequest = authorizationLocation(getAuthorizationEndpointUrl())
        .setResponseType("code")
        .setClientId("clientId1")
        .setRedirectURI("http://fake/redirect")
        .setScope("USER")
        .buildQueryMessage();

    GetMethod getAuthorization = new GetMethod(authorizationRequest.getLocationUri());

    // A valid scope makes the GET return the login page itself with status 200.
    executeHttpMethodExpectingStatus(getAuthorization, HttpStatus.OK.getStatusCode());

    assertThat(getAuthorization.getResponseHeader("Content-Type").getValue(), is(equalTo(MediaType.HTML.toRfcString())));
    final String responseBody = getAuthorization.getResponseBodyAsString();

    // The page must list the requested scope as a list item and show the client name and the
    // provider name text.
    assertThat(responseBody, allOf(containsString("<html>"),
                                   containsString("<li>USER</li>"),
                                   containsString(clientName),
                                   containsString("TestScopedProvider")));

    // Each request value (response type, client id, redirect URI, scope) must appear in a form
    // field of the page.
    assertHasFormFieldContaining(responseBody, "code");
    assertHasFormFieldContaining(responseBody, "clientId1");
    assertHasFormFieldContaining(responseBody, "http://fake/redirect");
    assertHasFormFieldContaining(responseBody, "USER");
  }

  @Test
  public void validateCredentialsMissingScope() throws Exception {
    // The same missing-scope rule applies when credentials are posted. The extra client_secret
    // parameter does not change the outcome.
    OAuthClientRequest authorizationRequest = authorizationLocation(getAuthorizationEndpointUrl())
        .setResponseType("code")
        .setClientId("clientId1")
        .setParameter("client_secret", "clientSecret1")
        .setRedirectURI("http://fake/redirect")
        .setParameter("username", "rousr")
        .setParameter("password", "ropwd+%")
        .buildBodyMessage();

    PostMethod postCredentials = postOAuthClientRequestExpectingStatus(authorizationRequest,
                                                                       HttpStatus.MOVED_TEMPORARILY.getStatusCode());

    String location = postCredentials.getResponseHeader("Location").getValue();
    assertThat(location, is(not(nullValue())));

    Map<String, List<String>> urlParameters = decodeParameters(location);
    assertThat(urlParameters.get("error").get(0), is(equalTo("invalid_request")));
    assertThat(urlParameters.get("error_description").get(0), is(equalTo("Missing mandatory parameter: scope")));
  }

  @Test
  public void validateCredentialsUnsupportedScope() throws Exception {
    // Posting valid user credentials with an unsupported scope still fails with invalid_scope and
    // no description.
    OAuthClientRequest authorizationRequest = authorizationLocation(getAuthorizationEndpointUrl())
        .setResponseType("code")
        .setClientId("clientId1")
        .setRedirectURI("http://fake/redirect")
        .setParameter("username", "rousr")
        .setParameter("password", "ropwd+%")
        .setScope("GUEST")
        .buildBodyMessage();

    PostMethod postCredentials = postOAuthClientRequestExpectingStatus(authorizationRequest,
                                                                       HttpStatus.MOVED_TEMPORARILY.getStatusCode());

    String location = postCredentials.getResponseHeader("Location").getValue();
    assertThat(location, is(not(nullValue())));

    Map<String, List<String>> urlParameters = decodeParameters(location);
    assertThat(urlParameters.get("error").get(0), is(equalTo("invalid_scope")));
    assertThat(urlParameters.get("error_description"), is(nullValue()));
  }

  @Test
  public void validateCredentialsSuccess() throws Exception {
    OAuthClientRequest authorizationRequest = authorizationLocation(getAuthorizationEndpointUrl())
        .setResponseType("code")
        .setClientId("clientId1")
        .setRedirectURI("http://fake/redirect")
        .setParameter("username", "rousr")
        .setParameter("password", "ropwd+%")
        .setScope("USER")
        .buildBodyMessage();

    PostMethod postCredentials = postOAuthClientRequestExpectingStatus(authorizationRequest,
                                                                       HttpStatus.MOVED_TEMPORARILY.getStatusCode());
    // With the USER scope the credential POST succeeds and redirects with a code.
    validateSuccessfulLoginResponse(postCredentials, "code");
  }

  @Test
  public void tokenExchangeSuccess() throws Exception {
    // The pre-stored authorization code's request gains the USER scope and is saved again, so
    // exchanging "__valid__" must issue a token scoped to USER.
    authorizationCodeStoreHolder.getAuthorizationRequest().getScopes().add("USER");
    updateAuthorizationCodeInOS();

    OAuthClientRequest oAuthClientRequest = tokenLocation(getTokenEndpointURL())
        .setGrantType(AUTHORIZATION_CODE)
        .setCode("__valid__")
        .setClientId("clientId1")
        .setRedirectURI("http://fake/redirect")
        .buildBodyMessage();

    // Here the client authenticates through a Basic Authorization header instead of a secret in
    // the body.
    oAuthClientRequest.setHeaders(Collections.singletonMap("Authorization",
                                                           getValidBasicAuthHeaderValue("clientId1", "clpwd+%")));

    PostMethod postToken = postOAuthClientRequestExpectingStatus(oAuthClientRequest, HttpStatus.OK.getStatusCode());
    // The token response is validated against the expected scope "USER".
    validateSuccessfulTokenResponseNoRefresh(getContentAsMap(postToken), "USER");
  }

  @Test
  public void accessScopelessProtectedResourceSuccess() throws Exception {
    // A random token is placed straight into the store, skipping any grant flow; with no scopes it
    // must still reach the scope-less path.
    final String accessToken = RandomStringUtils.randomAlphanumeric(20);
    addAccessTokenToStore(accessToken);

    accessScopelessProtectedResource(accessToken);
  }

  @Test
  public void accessScopedProtectedResourceWithBadScope() throws Exception {
    final String accessToken = RandomStringUtils.randomAlphanumeric(20);
    addAccessTokenToStore(accessToken);

    // A token with no scopes is refused at the scoped path with 403 rather than 401.
    GetMethod getProtectedResource = new GetMethod(getProtectedResourceURL("/protected/scopes") + "?access_token=" + accessToken);
    executeHttpMethodExpectingStatus(getProtectedResource, HttpStatus.FORBIDDEN.getStatusCode());

    assertThat(getProtectedResource.getResponseHeader("WWW-Authenticate"), is(not(nullValue())));
    // The refusal must carry a Bearer challenge naming the realm.
    assertThat(getProtectedResource.getResponseHeader("WWW-Authenticate").getValue(),
               is(equalTo("Bearer realm=\"OAuth2 Client Realm\"")));
  }

  @Test
  public void accessScopedProtectedResourceSuccess() throws Exception {
    final String accessToken = RandomStringUtils.randomAlphanumeric(20);
    final AccessTokenStoreHolder accessTokenStoreHolder = addAccessTokenToStore(accessToken);
    // USER is added to the stored token's scopes, and the holder is saved again before the request
    // so the provider sees the change.
    accessTokenStoreHolder.getAccessToken().getScopes().add("USER");

    updateAccessTokenHolderInOS(accessTokenStoreHolder);

    accessScopedProtectedResource(accessToken);
  }

  /**
   * Full authorization-code flow requesting USER. The issued token must open the no-scope and
   * scopes paths and be refused at forbidden-scope, which shows the grant gives only the requested
   * scope.
   */
  @Test
  public void performAuthorizationCodeOAuth2DanceAndAccessProtectedResources() throws Exception {
    OAuthClientRequest authorizationRequest = authorizationLocation(getAuthorizationEndpointUrl())
        .setResponseType("code")
        .setClientId("clientId1")
        .setRedirectURI("http://fake/redirect")
        .setParameter("username", "rousr")
        .setParameter("password", "ropwd+%")
        .setScope("USER")
        .buildBodyMessage();

    PostMethod postCredentials = postOAuthClientRequestExpectingStatus(authorizationRequest,
                                                                       HttpStatus.MOVED_TEMPORARILY.getStatusCode());
    Map<String, List<String>> authorizationResponse = validateSuccessfulLoginResponse(postCredentials, "code");
    String authorizationCode = authorizationResponse.get("code").get(0);

    OAuthClientRequest oAuthClientRequest = tokenLocation(getTokenEndpointURL())
        .setGrantType(AUTHORIZATION_CODE)
        .setCode(authorizationCode)
        .setClientId("clientId1")
        .setClientSecret("clientSecret1")
        .setRedirectURI("http://fake/redirect")
        .buildBodyMessage();

    PostMethod postToken = postOAuthClientRequestExpectingStatus(oAuthClientRequest, HttpStatus.OK.getStatusCode());
    final Map<String, Object> tokenResponse =
            validateSuccessfulTokenResponseNoRefresh(getContentAsMap(postToken), "USER");

    String accessToken = (String) tokenResponse.get("access_token");

    accessScopelessProtectedResource(accessToken);
    accessScopedProtectedResource(accessToken);
    accessForbiddenScopedProtectedResource(accessToken);
  }

  @Test
  public void performImplicitGrantOAuth2DanceAndAccessProtectedResource() throws Exception {
    // With response type "token" (implicit grant), the access token arrives directly in the
    // redirect parameters, so no token endpoint call is made.
    OAuthClientRequest authorizationRequest = authorizationLocation(getAuthorizationEndpointUrl())
        .setResponseType("token")
        .setClientId("clientId1")
        .setRedirectURI("http://fake/redirect")
        .setParameter("username", "rousr")
        .setParameter("password", "ropwd+%")
        .setScope("USER")
        .buildBodyMessage();

    PostMethod postToken = postOAuthClientRequestExpectingStatus(authorizationRequest,
                                                                 HttpStatus.MOVED_TEMPORARILY.getStatusCode());
    Map<String, List<String>> tokenResponse = validateSuccessfulLoginResponse(postToken, "access_token");

    String accessToken = tokenResponse.get("access_token").get(0);

    accessScopelessProtectedResource(accessToken);
    accessScopedProtectedResource(accessToken);
    accessForbiddenScopedProtectedResource(accessToken);
  }

  @Test
  public void performResourceOwnerPasswordCredentialsGrantOAuth2DanceAndAccessProtectedResource() throws Exception {
    // The password grant is added to the client's authorized grant types and saved before the
    // token request that uses it.
    client.getAuthorizedGrantTypes().add(Constants.RequestGrantType.PASSWORD);
    updateClientInOS();

    OAuthClientRequest oAuthClientRequest = tokenLocation(getTokenEndpointURL())
        .setGrantType(PASSWORD)
        .setParameter("username", "rousr")
        .setParameter("password", "ropwd+%")
        .setScope("USER")
        .buildBodyMessage();
    // Only the client authenticates in the header; the user's credentials travel in the body
    // alongside the scope.
    oAuthClientRequest.setHeaders(Collections.singletonMap("Authorization",
                                                           getValidBasicAuthHeaderValue("clientId1", "clpwd+%")));

    PostMethod postToken = postOAuthClientRequestExpectingStatus(oAuthClientRequest, HttpStatus.OK.getStatusCode());
    final Map<String, Object> tokenResponse =
            validateSuccessfulTokenResponseNoRefresh(getContentAsMap(postToken), "USER");

    String accessToken = (String) tokenResponse.get("access_token");

    accessScopelessProtectedResource(accessToken);
    accessScopedProtectedResource(accessToken);
    accessForbiddenScopedProtectedResource(accessToken);
  }

  @Test
  public void performClientCredentialsGrantOAuth2DanceAndAccessProtectedResource() throws Exception {
    // The client-credentials grant is authorized and saved first. The request carries no user
    // credentials, only the grant type as a raw parameter and the scope.
    client.getAuthorizedGrantTypes().add(Constants.RequestGrantType.CLIENT_CREDENTIALS);
    updateClientInOS();

    OAuthClientRequest oAuthClientRequest = tokenLocation(getTokenEndpointURL())
        .setParameter("grant_type", "client_credentials")
        .setScope("USER")
        .buildBodyMessage();
    oAuthClientRequest.setHeaders(Collections.singletonMap("Authorization",
                                                           getValidBasicAuthHeaderValue("clientId1", "clpwd+%")));

    PostMethod postToken = postOAuthClientRequestExpectingStatus(oAuthClientRequest, HttpStatus.OK.getStatusCode());
    final Map<String, Object> tokenResponse =
            validateSuccessfulTokenResponseNoRefresh(getContentAsMap(postToken), "USER");

    String accessToken = (String) tokenResponse.get("access_token");

    accessScopelessProtectedResource(accessToken);
    accessScopedProtectedResource(accessToken);
    accessForbiddenScopedProtectedResource(accessToken);
  }

  /**
   * Sends the token as an access_token query parameter to the path that needs no scope; it
   * requires 200 and the exact resource body.
   */
  private void accessScopelessProtectedResource(final String accessToken) throws IOException {
    GetMethod getProtectedResource =
            new GetMethod(getProtectedResourceURL("/protected/no-scope") + "?access_token=" + accessToken);
    executeHttpMethodExpectingStatus(getProtectedResource, HttpStatus.OK.getStatusCode());
    assertThat(getProtectedResource.getResponseBodyAsString(), is(equalTo("accessing::protected_resource")));
  }

  /**
   * Same check on the path that needs a scope; it passes only for tokens carrying USER, as the
   * scoped tests arrange.
   */
  private void accessScopedProtectedResource(final String accessToken) throws IOException {
    GetMethod getProtectedResource = new GetMethod(getProtectedResourceURL("/protected/scopes") + "?access_token=" + accessToken);
    executeHttpMethodExpectingStatus(getProtectedResource, HttpStatus.OK.getStatusCode());
    assertThat(getProtectedResource.getResponseBodyAsString(), is(equalTo("accessing::protected_resource")));
  }

  /**
   * The path needing a scope the client never holds must answer 403 with the Bearer realm
   * challenge, even for a valid USER token.
   */
  private void accessForbiddenScopedProtectedResource(final String accessToken) throws IOException {
    GetMethod getProtectedResource = new GetMethod(getProtectedResourceURL("/protected/forbidden-scope") + "?access_token="
        + accessToken);
    executeHttpMethodExpectingStatus(getProtectedResource, HttpStatus.FORBIDDEN.getStatusCode());

    assertThat(getProtectedResource.getResponseHeader("WWW-Authenticate"), is(not(nullValue())));
    assertThat(getProtectedResource.getResponseHeader("WWW-Authenticate").getValue(),
               is(equalTo("Bearer realm=\"OAuth2 Client Realm\"")));
  }
}

/*
 * Exercises the OAuth2 provider's token endpoint for the refresh_token grant against the flows in
 * oauth2-refresh-token-http-config.xml. Most tests seed the store with a random access/refresh
 * token pair through addAccessTokenToStore, post a token request built with the leeloo
 * OAuthClientRequest builder, and check the HTTP status and JSON body. The full-flow tests first
 * obtain tokens by the authorization code or password grant, then use the shared helper
 * doGetAccessTokenAndTryRefreshIt to call the protected resource, refresh, and call it again. Any
 * change to the shared client, such as grant types or scopes, is followed by updateClientInOS
 * before a request is sent.
 */
package com.garletia.modules.oauth2.provider;

import com.garletia.modules.oauth2.provider.api.Constants;
import com.garletia.modules.oauth2.provider.api.token.AccessTokenStoreHolder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.smartam.leeloo.client.request.OAuthClientRequest;
import net.smartam.leeloo.common.exception.OAuthSystemException;
import net.smartam.leeloo.common.message.types.GrantType;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.lang3.RandomStringUtils;
import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Test;
import org.mule.runtime.http.api.HttpConstants;

public class OAuth2ProviderModuleRefreshTokenTestCase extends AbstractOAuth2ProviderModuleTestCase {

  /**
   * Path under the protected resource URL whose flow answers "accessing::protected_resource" when
   * given a valid access token.
   */
  private static final String PROTECTED_RESOURCE_PATH = "/protected";

  @Override
  protected String doGetConfigFile() {
    return "oauth2-refresh-token-http-config.xml";
  }

  @Override
  protected void doSetUp() throws Exception {
    super.doSetUp();
    // The client gets both grant types after the base setup and is then written back with
    // updateClientInOS, the same step every test here follows after changing client.
    client.getAuthorizedGrantTypes().add(Constants.RequestGrantType.AUTHORIZATION_CODE);
    client.getAuthorizedGrantTypes().add(Constants.RequestGrantType.REFRESH_TOKEN);
    updateClientInOS();
  }

  @Test
  public void tokenExchangeSuccess() throws Exception {
    OAuthClientRequest oAuthClientRequest =
        OAuthClientRequest.tokenLocation(getTokenEndpointURL()).setGrantType(GrantType.AUTHORIZATION_CODE).setCode("__valid__")
            .setClientId("clientId1").setRedirectURI("http://fake/redirect").buildBodyMessage();
    oAuthClientRequest
        .setHeaders(Collections.singletonMap("Authorization", getValidBasicAuthHeaderValue("clientId1", "clpwd+%")));
    // The code "__valid__" is a fixed value sent with the client's Basic credentials, and the
    // exchange must give 200.
    PostMethod postToken = postOAuthClientRequestExpectingStatus(oAuthClientRequest, HttpConstants.HttpStatus.OK.getStatusCode());
    validateSuccessfulTokenResponseNoScope(getContentAsMap(postToken), true);
  }

  @Test
  public void refreshTokenMissingToken() throws Exception {
    String accessToken = RandomStringUtils.randomAlphanumeric(20);
    String refreshToken = RandomStringUtils.randomAlphanumeric(20);
    // The pair is stored, but the request below leaves out the refresh_token parameter, so the 400
    // comes from the missing parameter and not from an unknown token.
    addAccessTokenToStore(accessToken, refreshToken);

    OAuthClientRequest oAuthClientRequest =
        OAuthClientRequest.tokenLocation(getTokenEndpointURL()).setGrantType(GrantType.REFRESH_TOKEN).buildBodyMessage();
    oAuthClientRequest
        .setHeaders(Collections.singletonMap("Authorization", getValidBasicAuthHeaderValue("clientId1", "clpwd+%")));
    postOAuthClientRequestExpectingStatus(oAuthClientRequest, HttpConstants.HttpStatus.BAD_REQUEST.getStatusCode());
  }

  @Test
  public void refreshTokenInvalidScope() throws Exception {
    String accessToken = RandomStringUtils.randomAlphanumeric(20);
    String refreshToken = RandomStringUtils.randomAlphanumeric(20);
    addAccessTokenToStore(accessToken, refreshToken);

    // The refresh token is valid, but "test_scope" was never granted to this client or token, so
    // the provider must refuse with invalid_scope and an empty error_description.
    OAuthClientRequest oAuthClientRequest = OAuthClientRequest.tokenLocation(getTokenEndpointURL()).setGrantType(
                                                                                                                GrantType.REFRESH_TOKEN)
        .setRefreshToken(refreshToken).setScope("test_scope").buildBodyMessage();
    oAuthClientRequest
        .setHeaders(Collections.singletonMap("Authorization", getValidBasicAuthHeaderValue("clientId1", "clpwd+%")));
    PostMethod postToken = postOAuthClientRequestExpectingStatus(oAuthClientRequest, HttpConstants.HttpStatus.BAD_REQUEST
        .getStatusCode());
    assertEqualJsonObj("{\"error\":\"invalid_scope\",\"error_description\":\"\"}", postToken);
  }

  @Test
  public void refreshTokenSuccess() throws Exception {
    String accessToken = RandomStringUtils.randomAlphanumeric(20);
    String refreshToken = RandomStringUtils.randomAlphanumeric(20);
    addAccessTokenToStore(accessToken, refreshToken);

    OAuthClientRequest oAuthClientRequest =
        OAuthClientRequest.tokenLocation(getTokenEndpointURL()).setGrantType(GrantType.REFRESH_TOKEN).setRefreshToken(refreshToken)
            .buildBodyMessage();
    oAuthClientRequest
        .setHeaders(Collections.singletonMap("Authorization", getValidBasicAuthHeaderValue("clientId1", "clpwd+%")));
    PostMethod postToken = postOAuthClientRequestExpectingStatus(oAuthClientRequest, HttpConstants.HttpStatus.OK.getStatusCode());
    // With no scope on either the client or the stored token, the response is checked as having no
    // scope.
    validateSuccessfulTokenResponseNoScope(getContentAsMap(postToken), true);
  }

  @Test
  public void refreshTokenReceivingGrantedScopeSuccess() throws Exception {
    // USER must be allowed on the client before the stored token can carry it.
    client.getScopes().add("USER");
    updateClientInOS();

    String accessToken = RandomStringUtils.randomAlphanumeric(20);
    String refreshToken = RandomStringUtils.randomAlphanumeric(20);
    // The holder is changed after it is stored, so updateAccessTokenHolderInOS must persist it
    // again. Otherwise the provider would still see the token without USER.
    AccessTokenStoreHolder authorizationCodeStoreHolder = addAccessTokenToStore(accessToken, refreshToken);

    authorizationCodeStoreHolder.getAuthorizationRequest().getScopes().add("USER");
    authorizationCodeStoreHolder.getAccessToken().getScopes().add("USER");
    updateAccessTokenHolderInOS(authorizationCodeStoreHolder);

    // No scope parameter is sent, yet the response must report USER, so the refreshed token keeps
    // the scope of the stored one.
    OAuthClientRequest oAuthClientRequest =
        OAuthClientRequest.tokenLocation(getTokenEndpointURL()).setGrantType(GrantType.REFRESH_TOKEN).setRefreshToken(refreshToken)
            .buildBodyMessage();
    oAuthClientRequest
        .setHeaders(Collections.singletonMap("Authorization", getValidBasicAuthHeaderValue("clientId1", "clpwd+%")));
    PostMethod postToken = postOAuthClientRequestExpectingStatus(oAuthClientRequest, HttpConstants.HttpStatus.OK.getStatusCode());
    validateSuccessfulTokenResponse(getContentAsMap(postToken), "USER", true);
  }

  @Test
  public void refreshTokenRequestingGrantedScopeSuccess() throws Exception {
    client.getScopes().add("USER");
    updateClientInOS();

    String accessToken = RandomStringUtils.randomAlphanumeric(20);
    String refreshToken = RandomStringUtils.randomAlphanumeric(20);
    AccessTokenStoreHolder authorizationCodeStoreHolder = addAccessTokenToStore(accessToken, refreshToken);

    authorizationCodeStoreHolder.getAuthorizationRequest().getScopes().add("USER");
    authorizationCodeStoreHolder.getAccessToken().getScopes().add("USER");
    updateAccessTokenHolderInOS(authorizationCodeStoreHolder);

    // The "WithUserScope" suffix targets a separate token endpoint. The requested scope "USER"
    // equals the granted scope, so the request is accepted.
    OAuthClientRequest oAuthClientRequest =
        OAuthClientRequest.tokenLocation(getTokenEndpointURL() + "WithUserScope").setGrantType(GrantType.REFRESH_TOKEN)
            .setRefreshToken(refreshToken).setScope("USER").buildBodyMessage();
    oAuthClientRequest
        .setHeaders(Collections.singletonMap("Authorization", getValidBasicAuthHeaderValue("clientId1", "clpwd+%")));
    PostMethod postToken = postOAuthClientRequestExpectingStatus(oAuthClientRequest, HttpConstants.HttpStatus.OK.getStatusCode());
    validateSuccessfulTokenResponse(getContentAsMap(postToken), "USER", true);
  }

  @Test
  public void refreshTokenRequestingBeyondGrantedScopeFailure() throws Exception {
    client.getScopes().add("USER");
    updateClientInOS();

    String accessToken = RandomStringUtils.randomAlphanumeric(20);
    String refreshToken = RandomStringUtils.randomAlphanumeric(20);
    AccessTokenStoreHolder authorizationCodeStoreHolder = addAccessTokenToStore(accessToken, refreshToken);

    authorizationCodeStoreHolder.getAuthorizationRequest().getScopes().add("USER");
    authorizationCodeStoreHolder.getAccessToken().getScopes().add("USER");
    updateAccessTokenHolderInOS(authorizationCodeStoreHolder);

    // "USER test_scope" asks for one granted scope and one that was never granted, so the whole
    // request fails with invalid_scope and no token is issued.
    OAuthClientRequest oAuthClientRequest =
        OAuthClientRequest.tokenLocation(getTokenEndpointURL() + "WithUserScope").setGrantType(GrantType.REFRESH_TOKEN)
            .setRefreshToken(refreshToken).setScope("USER test_scope").buildBodyMessage();
    oAuthClientRequest
        .setHeaders(Collections.singletonMap("Authorization", getValidBasicAuthHeaderValue("clientId1", "clpwd+%")));
    PostMethod postToken = postOAuthClientRequestExpectingStatus(oAuthClientRequest, HttpConstants.HttpStatus.BAD_REQUEST
        .getStatusCode());
    assertEqualJsonObj("{\"error\":\"invalid_scope\",\"error_description\":\"\"}", postToken);
  }

  @Test
  public void performAuthorizationCodeGrantOAuth2DanceAndTestRefreshToken() throws Exception {
    // The resource owner's username and password go in the authorization request body. A 302 is
    // expected, and the code is read from the redirect.
    OAuthClientRequest authorizationRequest =
        OAuthClientRequest.authorizationLocation(getAuthorizationEndpointUrl()).setResponseType("code").setClientId("clientId1")
            .setRedirectURI("http://fake/redirect").setParameter("username", "rousr").setParameter("password", "ropwd+%")
            .buildBodyMessage();
    PostMethod postCredentials =
        postOAuthClientRequestExpectingStatus(authorizationRequest, HttpConstants.HttpStatus.MOVED_TEMPORARILY.getStatusCode());
    Map<String, List<String>> authorizationResponse = validateSuccessfulLoginResponse(postCredentials, "code");
    String authorizationCode = authorizationResponse.get("code").get(0);

    // This exchange sends the client id and secret as body parameters, while the other requests in
    // this class send a Basic Authorization header.
    OAuthClientRequest tokenExchangeRequest =
        OAuthClientRequest.tokenLocation(getTokenEndpointURL()).setGrantType(GrantType.AUTHORIZATION_CODE).setCode(authorizationCode)
            .setClientId("clientId1").setClientSecret("clientSecret1").setRedirectURI("http://fake/redirect")
            .buildBodyMessage();

    doGetAccessTokenAndTryRefreshIt(tokenExchangeRequest);
  }

  @Test
  public void performResourceOwnerPasswordCredentialsGrantOAuth2DanceAndTestRefreshToken() throws Exception {
    // The password grant is allowed only for this test, and the client is saved again before the
    // request.
    client.getAuthorizedGrantTypes().add(Constants.RequestGrantType.PASSWORD);
    updateClientInOS();

    OAuthClientRequest tokenExchangeRequest =
        OAuthClientRequest.tokenLocation(getTokenEndpointURL()).setGrantType(GrantType.PASSWORD)
            .setParameter("username", "rousr").setParameter("password", "ropwd+%").buildBodyMessage();
    tokenExchangeRequest
        .setHeaders(Collections.singletonMap("Authorization", getValidBasicAuthHeaderValue("clientId1", "clpwd+%")));

    doGetAccessTokenAndTryRefreshIt(tokenExchangeRequest);
  }

  /**
   * Runs a full token life cycle: it obtains a token pair with the given request, uses the access
   * token, refreshes with the refresh token, and checks that both returned tokens are new and that
   * the new access token also works.
   */
  private void doGetAccessTokenAndTryRefreshIt(final OAuthClientRequest tokenExchangeRequest)
      throws IOException, OAuthSystemException, InterruptedException {
    PostMethod postToken = postOAuthClientRequestExpectingStatus(tokenExchangeRequest, HttpConstants.HttpStatus.OK.getStatusCode());
    @SuppressWarnings("unchecked")
    Map<String, Object> tokenResponse = validateSuccessfulTokenResponseNoScope(getContentAsMap(postToken), true);
    String accessToken1 = (String) tokenResponse.get("access_token");
    String refreshToken1 = (String) tokenResponse.get("refresh_token");

    // The access token is passed as the access_token query parameter rather than as a header.
    GetMethod getProtectedResource = new GetMethod(getProtectedResourceURL(PROTECTED_RESOURCE_PATH) + "?access_token=" +
        accessToken1);
    executeHttpMethodExpectingStatus(getProtectedResource, HttpConstants.HttpStatus.OK.getStatusCode());
    // Check response
    MatcherAssert.assertThat(getProtectedResource.getResponseBodyAsString(),
                             Matchers.is(Matchers.equalTo("accessing::protected_resource")));

    // The refresh request authenticates the client with Basic credentials, whichever way the first
    // token was obtained.
    OAuthClientRequest refreshTokenRequest =
        OAuthClientRequest.tokenLocation(getTokenEndpointURL()).setGrantType(GrantType.REFRESH_TOKEN).setRefreshToken(refreshToken1)
            .buildBodyMessage();
    refreshTokenRequest
        .setHeaders(Collections.singletonMap("Authorization", getValidBasicAuthHeaderValue("clientId1", "clpwd+%")));

    postToken = postOAuthClientRequestExpectingStatus(refreshTokenRequest, HttpConstants.HttpStatus.OK.getStatusCode());
    @SuppressWarnings("unchecked")
    Map<String, Object> newTokenResponse = validateSuccessfulTokenResponseNoScope(getContentAsMap(postToken), true);
    String accessToken2 = (String) newTokenResponse.get("access_token");
    String refreshToken2 = (String) newTokenResponse.get("refresh_token");

    // Under this configuration, a refresh must rotate both tokens. The companion test with the
    // "without issuing new" config expects the refresh token to stay the same.
    MatcherAssert.assertThat(accessToken2, Matchers.is(Matchers.not(Matchers.equalTo(accessToken1))));
    MatcherAssert.assertThat(refreshToken2, Matchers.is(Matchers.not(Matchers.equalTo(refreshToken1))));

    getProtectedResource = new GetMethod(getProtectedResourceURL(PROTECTED_RESOURCE_PATH) + "?access_token=" + accessToken2);
    executeHttpMethodExpectingStatus(getProtectedResource, HttpConstants.HttpStatus.OK.getStatusCode());
    // Check response
    MatcherAssert.assertThat(getProtectedResource.getResponseBodyAsString(),
                             Matchers.is(Matchers.equalTo("accessing::protected_resource")));
  }

  @Test
  public void concurrentRefreshTokenSuccess() throws Exception {
    String accessToken = RandomStringUtils.randomAlphanumeric(20);
    String refreshToken = RandomStringUtils.randomAlphanumeric(20);
    addAccessTokenToStore(accessToken, refreshToken);

    OAuthClientRequest oAuthClientRequest =
        OAuthClientRequest.tokenLocation(getTokenEndpointURL()).setGrantType(GrantType.REFRESH_TOKEN).setRefreshToken(refreshToken)
            .buildBodyMessage();
    oAuthClientRequest
        .setHeaders(Collections.singletonMap("Authorization", getValidBasicAuthHeaderValue("clientId1", "clpwd+%")));

    int numberOfThreads = 100;

    // Each loop pass counts the latch down once after submitting a task. Tasks block in await
    // until all 100 are submitted, so their requests start together and overlap.
    CountDownLatch interleavingLatch = new CountDownLatch(numberOfThreads);
    List<PostMethod> results = new ArrayList<>(numberOfThreads);
    // The pool has one thread per task, so every task can wait on the latch at the same time
    // instead of some waiting in the queue and starting late.
    ExecutorService executorService = Executors.newFixedThreadPool(numberOfThreads);
    for (int i = 0; i < numberOfThreads; i++) {
      executorService.execute(() -> {
        // Stays null if building the request throws. A null is still added to results and is later
        // counted as a failure.
        PostMethod method = null;
        try {
          interleavingLatch.await();
          method = getPostOAuthClientRequest(oAuthClientRequest);
          new HttpClient().executeMethod(method);
        } catch (Exception e) {
          // a failed request is still recorded and counted as a failure below
        } finally {
          // ArrayList is not thread-safe, so adds from the pool threads are serialized on the list
          // itself.
          synchronized (results) {
            results.add(method);
          }
        }
      });
      interleavingLatch.countDown();
    }

    executorService.shutdown();
    // Waits up to the test timeout for all tasks to record their result before the results are
    // counted.
    executorService.awaitTermination(getTestTimeoutSecs(), TimeUnit.SECONDS);

    List<PostMethod> okResults = new ArrayList<>();
    List<PostMethod> failureResults = new ArrayList<>();
    // A result counts as OK only when the method exists and its status is 200. Null methods, other
    // statuses, and exceptions while reading the status all count as failures.
    for (PostMethod method : results) {
      try {
        if (Objects.nonNull(method) && Objects.nonNull(method.getStatusCode())
            && method.getStatusCode() == HttpConstants.HttpStatus.OK.getStatusCode()) {
          okResults.add(method);
        } else {
          failureResults.add(method);
        }
      } catch (Exception e) {
        failureResults.add(method);
      }
    }

    MatcherAssert.assertThat(okResults.size(), Matchers.is(1));
    // Both counts are checked, so a task that never recorded its result also fails the test,
    // because the failures would then be fewer than 99.
    MatcherAssert.assertThat(failureResults.size(), Matchers.is(numberOfThreads - 1));
  }
}

/*
 * Exercises an OAuth2 provider configured from oauth2-default-scope-http-config.xml over HTTP, end
 * to end: the login page, the credential post, the exchange of a code for a token, and access to
 * protected resources that need no scope, the USER scope, or a scope the token lacks. Tests either
 * seed state directly (the client, the authorization code and access token holders) and persist it
 * with the update...InOS helpers, or they run a full grant flow and pass the returned token to the
 * private access helpers. Those helpers share the base class's client, so a scope or grant-type
 * change made in one step is seen by every later request in the same test.
 */
package com.garletia.modules.oauth2.provider;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.MatcherAssert.assertThat;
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
import net.smartam.leeloo.common.message.types.GrantType;

import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.lang3.RandomStringUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExpectedException;
import org.mule.runtime.api.metadata.MediaType;
import org.mule.runtime.http.api.HttpConstants;

public class OAuth2ProviderModuleDefaultScopeTestCase extends AbstractOAuth2ProviderModuleTestCase {
	/**
	 * Lets getAuthorizationCodeWithDefaultScopeOnCreatedClient declare partway through that the
	 * rest of the test must throw AssertionError; by default no exception is expected.
	 */
	@Rule
	public ExpectedException expectedException = ExpectedException.none();

	@Override
	protected String doGetConfigFile() {
		return "oauth2-default-scope-http-config.xml";
	}

	@Override
	protected void doSetUp() throws Exception {
		// The base setup runs first so that client exists before the authorization code grant is
		// added; the change reaches the provider only through updateClientInOS, the same pairing
		// every test here uses when it changes client.
		super.doSetUp();

		client.getAuthorizedGrantTypes().add(Constants.RequestGrantType.AUTHORIZATION_CODE);
		updateClientInOS();
	}

	@Test
	public void accessLoginPageWithScopeSuccess() throws Exception {
		// A random 20-character name, persisted before the request, proves the page renders the
		// stored client's name rather than fixed text.
		final String clientName = RandomStringUtils.randomAlphanumeric(20);
		client.setClientName(clientName);
		updateClientInOS();

		// buildQueryMessage puts the parameters in the URL, so this GET loads the login page
		// instead of submitting credentials.
		OAuthClientRequest authorizationRequest = OAuthClientRequest.authorizationLocation(getAuthorizationEndpointUrl())
						.setResponseType("code")
						.setClientId("clientId1")
						.setRedirectURI("http://fake/redirect")
						.setScope("USER")
						.buildQueryMessage();

		GetMethod getAuthorization = new GetMethod(authorizationRequest.getLocationUri());
		executeHttpMethodExpectingStatus(getAuthorization, HttpConstants.HttpStatus.OK.getStatusCode());

		assertThat(getAuthorization.getResponseHeader("Content-Type").getValue(),
						is(equalTo(MediaType.HTML.toRfcString())));

		final String responseBody = getAuthorization.getResponseBodyAsString();
		assertThat(responseBody,
						allOf(
										containsString("<html>"),
										containsString("<li>USER</li>"),
										containsString(clientName),
										containsString("TestScopedProvider")
						)
		);

		// Each request parameter must also be echoed into a form field of the page, not only shown
		// as text.
		assertHasFormFieldContaining(responseBody, "code");
		assertHasFormFieldContaining(responseBody, "clientId1");
		assertHasFormFieldContaining(responseBody, "http://fake/redirect");
		assertHasFormFieldContaining(responseBody, "USER");
	}

	@Test
	public void validateCredentialsSuccess() throws Exception {
		// With username and password in the body, the endpoint authenticates the owner and must
		// answer with a 302 redirect whose parameters include code.
		OAuthClientRequest authorizationRequest = OAuthClientRequest.authorizationLocation(getAuthorizationEndpointUrl())
						.setResponseType("code")
						.setClientId("clientId1")
						.setRedirectURI("http://fake/redirect")
						.setParameter("username", "rousr")
						.setParameter("password", "ropwd+%")
						.setScope("USER")
						.buildBodyMessage();

		PostMethod postCredentials = postOAuthClientRequestExpectingStatus(authorizationRequest, HttpConstants.HttpStatus.MOVED_TEMPORARILY.getStatusCode());

		validateSuccessfulLoginResponse(postCredentials, "code");
	}


	@Test
	public void tokenExchangeSuccess() throws Exception {
		// The base class's stored authorization request gets USER before the exchange; the token
		// request below names no scope, so the USER expected in the response comes from this
		// stored request.
		authorizationCodeStoreHolder.getAuthorizationRequest().getScopes().add("USER");
		updateAuthorizationCodeInOS();

		OAuthClientRequest oAuthClientRequest = OAuthClientRequest.tokenLocation(getTokenEndpointURL())
						.setGrantType(GrantType.AUTHORIZATION_CODE)
						.setCode("__valid__")
						.setClientId("clientId1")
						.setRedirectURI("http://fake/redirect")
						.buildBodyMessage();

		// Client credentials travel in a Basic Authorization header here, while the full
		// authorization code dance sends the client id and secret in the body.
		oAuthClientRequest.setHeaders(Collections.singletonMap("Authorization", getValidBasicAuthHeaderValue("clientId1", "clpwd+%")));

		PostMethod postToken = postOAuthClientRequestExpectingStatus(oAuthClientRequest, HttpConstants.HttpStatus.OK.getStatusCode());

		validateSuccessfulTokenResponseNoRefresh(
						getContentAsMap(postToken),
						"USER"
		);
	}

	@Test
	public void accessScopelessProtectedResourceSuccess() throws Exception {
		final String accessToken = RandomStringUtils.randomAlphanumeric(20);

		// The token is stored with no scopes, which is enough for the scopeless resource to answer
		// 200.
		addAccessTokenToStore(accessToken);

		accessScopelessProtectedResource(accessToken);
	}

	@Test
	public void accessScopedProtectedResourceWithBadScope() throws Exception {
		final String accessToken = RandomStringUtils.randomAlphanumeric(20);

		addAccessTokenToStore(accessToken);

		// The stored token has no scopes, so /protected/scopes must answer 403 with a Bearer
		// challenge naming the realm.
		GetMethod getProtectedResource = new GetMethod(getProtectedResourceURL("/protected/scopes") + "?access_token=" + accessToken);
		executeHttpMethodExpectingStatus(getProtectedResource, HttpConstants.HttpStatus.FORBIDDEN.getStatusCode());

		assertThat(getProtectedResource.getResponseHeader("WWW-Authenticate"), is(not(nullValue())));
		assertThat(getProtectedResource.getResponseHeader("WWW-Authenticate").getValue(), is(equalTo("Bearer realm=\"OAuth2 Client Realm\"")));
	}

	@Test
	public void accessScopedProtectedResourceSuccess() throws Exception {
		final String accessToken = RandomStringUtils.randomAlphanumeric(20);

		final AccessTokenStoreHolder accessTokenStoreHolder = addAccessTokenToStore(accessToken);
		// Adding USER to the returned holder has no effect on the server until
		// updateAccessTokenHolderInOS persists it.
		accessTokenStoreHolder.getAccessToken().getScopes().add("USER");
		updateAccessTokenHolderInOS(accessTokenStoreHolder);

		accessScopedProtectedResource(accessToken);
	}


	@Test
	public void performAuthorizationCodeOAuth2DanceAndAccessProtectedResources() throws Exception {
		// Posts the owner's credentials for clientId1 with scope USER and takes the issued code.
		final String authorizationCode = getAuthorizationCode();

		OAuthClientRequest oAuthClientRequest = OAuthClientRequest.tokenLocation(getTokenEndpointURL())
						.setGrantType(GrantType.AUTHORIZATION_CODE)
						.setCode(authorizationCode)
						.setClientId("clientId1")
						.setClientSecret("clientSecret1")
						.setRedirectURI("http://fake/redirect")
						.buildBodyMessage();

		PostMethod postToken = postOAuthClientRequestExpectingStatus(oAuthClientRequest, HttpConstants.HttpStatus.OK.getStatusCode());

		// The token carries only USER, so the no-scope and scopes resources answer 200 while
		// forbidden-scope answers 403.
		Map<String, Object> tokenResponse = validateSuccessfulTokenResponseNoRefresh(getContentAsMap(postToken), "USER");

		final String accessToken = (String) tokenResponse.get("access_token");

		accessScopelessProtectedResource(accessToken);
		accessScopedProtectedResource(accessToken);

		accessForbiddenScopedProtectedResource(accessToken);
	}

	/**
	 * Posts the owner's credentials for the given client and scope, asserts a 302 login redirect
	 * carrying code and returns its first value; a failed check surfaces as AssertionError, which
	 * the default-scope test depends on.
	 */
	private String getAuthorizationCode(String aClientId, String aScope) throws Exception {
		OAuthClientRequest authorizationRequest = OAuthClientRequest.authorizationLocation(getAuthorizationEndpointUrl())
						.setResponseType("code")
						.setClientId(aClientId)
						.setRedirectURI("http://fake/redirect")
						.setParameter("username", "rousr")
						.setParameter("password", "ropwd+%")
						.setScope(aScope)
						.buildBodyMessage();

		PostMethod postCredentials = postOAuthClientRequestExpectingStatus(authorizationRequest, HttpConstants.HttpStatus.MOVED_TEMPORARILY.getStatusCode());

		Map<String, List<String>> authorizationResponse = validateSuccessfulLoginResponse(postCredentials, "code");

		return authorizationResponse.get("code").get(0);
	}

	private String getAuthorizationCode() throws Exception {
		return getAuthorizationCode("clientId1", "USER");
	}

	@Test
	public void performImplicitGrantOAuth2DanceAndAccessProtectedResource() throws Exception {
		// Response type token makes the login POST redirect with access_token itself, so no
		// token-endpoint call follows.
		OAuthClientRequest authorizationRequest = OAuthClientRequest.authorizationLocation(getAuthorizationEndpointUrl())
						.setResponseType("token")
						.setClientId("clientId1")
						.setRedirectURI("http://fake/redirect")
						.setParameter("username", "rousr")
						.setParameter("password", "ropwd+%")
						.setScope("USER")
						.buildBodyMessage();

		PostMethod postToken = postOAuthClientRequestExpectingStatus(authorizationRequest, HttpConstants.HttpStatus.MOVED_TEMPORARILY.getStatusCode());

		Map<String, List<String>> tokenResponse = validateSuccessfulLoginResponse(postToken, "access_token");

		final String accessToken = tokenResponse.get("access_token").get(0);

		accessScopelessProtectedResource(accessToken);
		accessScopedProtectedResource(accessToken);

		accessForbiddenScopedProtectedResource(accessToken);
	}

	@Test
	public void performResourceOwnerPasswordCredentialsGrantOAuth2DanceAndAccessProtectedResource() throws Exception {
		// The password grant is not among those enabled in doSetUp, so it is added and persisted
		// before the token request.
		client.getAuthorizedGrantTypes().add(Constants.RequestGrantType.PASSWORD);
		updateClientInOS();

		OAuthClientRequest oAuthClientRequest = OAuthClientRequest.tokenLocation(getTokenEndpointURL())
						.setGrantType(GrantType.PASSWORD)
						.setParameter("username", "rousr")
						.setParameter("password", "ropwd+%")
						.setScope("USER")
						.buildBodyMessage();

		oAuthClientRequest.setHeaders(Collections.singletonMap("Authorization", getValidBasicAuthHeaderValue("clientId1", "clpwd+%")));

		PostMethod postToken = postOAuthClientRequestExpectingStatus(oAuthClientRequest, HttpConstants.HttpStatus.OK.getStatusCode());

		Map<String, Object> tokenResponse = validateSuccessfulTokenResponseNoRefresh(getContentAsMap(postToken), "USER");

		final String accessToken = (String) tokenResponse.get("access_token");

		accessScopelessProtectedResource(accessToken);
		accessScopedProtectedResource(accessToken);
		accessForbiddenScopedProtectedResource(accessToken);
	}

	@Test
	public void performClientCredentialsGrantOAuth2DanceAndAccessProtectedResource() throws Exception {
		// Client credentials is likewise enabled only for this test; the request carries no owner
		// credentials, just the Basic header.
		client.getAuthorizedGrantTypes().add(Constants.RequestGrantType.CLIENT_CREDENTIALS);
		updateClientInOS();

		OAuthClientRequest oAuthClientRequest = OAuthClientRequest.tokenLocation(getTokenEndpointURL())
						.setParameter("grant_type", "client_credentials")
						.setScope("USER")
						.buildBodyMessage();

		oAuthClientRequest.setHeaders(Collections.singletonMap("Authorization", getValidBasicAuthHeaderValue("clientId1", "clpwd+%")));

		PostMethod postToken = postOAuthClientRequestExpectingStatus(oAuthClientRequest, HttpConstants.HttpStatus.OK.getStatusCode());

		Map<String, Object> tokenResponse = validateSuccessfulTokenResponseNoRefresh(getContentAsMap(postToken), "USER");

		final String accessToken = (String) tokenResponse.get("access_token");

		accessScopelessProtectedResource(accessToken);
		accessScopedProtectedResource(accessToken);
		accessForbiddenScopedProtectedResource(accessToken);
		// Must run last because it adds ADMIN to the client's scopes; the test expects the same
		// token, issued for USER, then to reach forbidden-scope with 200.
		accessForbiddenScopedProtectedResourceSuccess(accessToken);
	}

	@Test
	public void getAuthorizationCodeWithDefaultScopeOnCreatedClient() throws Exception {
		// This first call must succeed and comes before the expectation is set; only the ADMIN
		// request for customClient is expected to fail one of getAuthorizationCode's assertions.
		getAuthorizationCode("customClient", "USER");
		expectedException.expect(AssertionError.class);
		getAuthorizationCode("customClient", "ADMIN");

	}

	/**
	 * Expects 200 and the fixed body that each protected path in this class returns on success.
	 */
	private void accessScopelessProtectedResource(final String accessToken) throws IOException {
		GetMethod getProtectedResource = new GetMethod(getProtectedResourceURL("/protected/no-scope") + "?access_token=" + accessToken);
		executeHttpMethodExpectingStatus(getProtectedResource, HttpConstants.HttpStatus.OK.getStatusCode());

		assertThat(getProtectedResource.getResponseBodyAsString(), is(equalTo("accessing::protected_resource")));
	}

	private void accessScopedProtectedResource(final String accessToken) throws IOException {
		GetMethod getProtectedResource = new GetMethod(getProtectedResourceURL("/protected/scopes") + "?access_token=" + accessToken);
		executeHttpMethodExpectingStatus(getProtectedResource, HttpConstants.HttpStatus.OK.getStatusCode());

		assertThat(getProtectedResource.getResponseBodyAsString(), is(equalTo("accessing::protected_resource")));
	}

	/**
	 * Expects 403 and a WWW-Authenticate header; the null check comes first so a missing header
	 * fails as an assertion rather than a NullPointerException on getValue.
	 */
	private void accessForbiddenScopedProtectedResource(final String accessToken) throws IOException {
		GetMethod getProtectedResource = new GetMethod(getProtectedResourceURL("/protected/forbidden-scope") + "?access_token=" + accessToken);
		executeHttpMethodExpectingStatus(getProtectedResource, HttpConstants.HttpStatus.FORBIDDEN.getStatusCode());

		assertThat(getProtectedResource.getResponseHeader("WWW-Authenticate"), is(not(nullValue())));
		assertThat(getProtectedResource.getResponseHeader("WWW-Authenticate").getValue(), is(equalTo("Bearer realm=\"OAuth2 Client Realm\"")));
	}

	private void accessForbiddenScopedProtectedResourceSuccess(final String accessToken) throws IOException {
		// Mutates the shared client, so anything after this call in the same test sees ADMIN among
		// its scopes.
		client.getScopes().add("ADMIN");
		updateClientInOS();

		GetMethod getProtectedResource = new GetMethod(getProtectedResourceURL("/protected/forbidden-scope") + "?access_token=" + accessToken);
		executeHttpMethodExpectingStatus(getProtectedResource, HttpConstants.HttpStatus.OK.getStatusCode());

		assertThat(getProtectedResource.getResponseBodyAsString(), is(equalTo("accessing::protected_resource")));
	}

}

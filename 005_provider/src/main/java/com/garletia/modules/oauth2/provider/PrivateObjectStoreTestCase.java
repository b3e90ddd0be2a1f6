/*
 * Integration tests checking that the OAuth2 provider keeps clients, authorization codes and
 * access tokens in named stores from the injected ObjectStoreManager. Before each test, the
 * inherited client and authorization-code stores are cast to their object-store-backed types,
 * pointed at private stores and seeded by base-class initializers. Each test then drives the token
 * endpoint, the "registerClient" flow or the authorization endpoint, and looks for the result in
 * the matching store. The token store is never rewired here; the token test only reads it back by
 * name.
 */
package com.garletia.modules.oauth2.provider;

import com.garletia.modules.oauth2.provider.api.client.Client;
import com.garletia.modules.oauth2.provider.api.client.ObjectStoreClientStore;
import com.garletia.modules.oauth2.provider.api.code.ObjectStoreAuthorizationCode;
import com.garletia.modules.oauth2.provider.api.token.AccessTokenStoreHolder;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import net.smartam.leeloo.client.request.OAuthClientRequest;
import net.smartam.leeloo.common.message.types.GrantType;

import org.apache.commons.httpclient.methods.PostMethod;
import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.hamcrest.core.IsNull;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.mule.runtime.api.store.ObjectStore;
import org.mule.runtime.api.store.ObjectStoreManager;
import org.mule.runtime.http.api.HttpConstants;

public class PrivateObjectStoreTestCase extends AbstractOAuth2ProviderModuleTestCase
{
	/**
	 * Tests fetch stores again by these names to read back what the provider saved.
	 */
	private static final String PRIVATE_CLIENT_STORE_OBJECT_STORE = "clientsPrivateObjectStore";
	private static final String PRIVATE_TOKENS_STORE_OBJECT_STORE = "tokensPrivateObjectStore";
	private static final String PRIVATE_AUTHORIZATION_CODE_STORE_OBJECT_STORE = "authorizationPrivateObjectStore";

	@Inject
	private ObjectStoreManager objectStoreManager;

	@Before
	public void initializeStores() throws Exception
	{
		// The casts assume the base class supplies the object-store-backed implementations; any
		// other type fails here with ClassCastException.
		ObjectStore privateClientObjectStore = objectStoreManager.getObjectStore(PRIVATE_CLIENT_STORE_OBJECT_STORE);
		((ObjectStoreClientStore) clientStore).setObjectStore(privateClientObjectStore);

		// Seeding is called only after setObjectStore, so anything it writes through clientStore
		// goes to the private store.
		initializeClientObjectStore();


		ObjectStore privateAuthorizationObjectStore = objectStoreManager.getObjectStore(PRIVATE_AUTHORIZATION_CODE_STORE_OBJECT_STORE);
		((ObjectStoreAuthorizationCode) authorizationCodeStore).setObjectStore(privateAuthorizationObjectStore);

		initializeAuthorizationCodeObjectStore();
	}

	@Override
	protected String doGetConfigFile()
	{
		return "oauth2-private-objectstore-client-store-config.xml";
	}

	@Test
	public void checkPrivateObjectStoreForTokenIsWorking() throws Exception
	{
		// Exchanges the code "__valid__" for a token; since the call must return 200, this code,
		// client id and redirect URI have to match the seeded data.
		OAuthClientRequest oAuthClientRequest = OAuthClientRequest.tokenLocation(getTokenEndpointURL())
				.setGrantType(GrantType.AUTHORIZATION_CODE).setCode("__valid__")
				.setClientId("clientId1").setRedirectURI("http://fake/redirect")
				.buildBodyMessage();
		// Client credentials go in an HTTP Basic header; the password includes '+' and '%', which
		// encoding must carry through unchanged.
		oAuthClientRequest.setHeaders(Collections.singletonMap("Authorization", getValidBasicAuthHeaderValue("clientId1", "clpwd+%")));
		PostMethod postToken = postOAuthClientRequestExpectingStatus(oAuthClientRequest, HttpConstants.HttpStatus.OK.getStatusCode());

		// The response body, as a map, must be a successful token response without scope; its
		// access_token is the value searched for below.
		Map<String, Object> parameters = validateSuccessfulTokenResponseNoScope(getContentAsMap(postToken), false);
		String accessToken = (String) parameters.get("access_token");

		// Looked up by name rather than through a field, because initializeStores does not rewire
		// a token store.
		ObjectStore tokenStore = objectStoreManager.getObjectStore(PRIVATE_TOKENS_STORE_OBJECT_STORE);
		Map<String, AccessTokenStoreHolder> tokens = tokenStore.retrieveAll();
		assertTokenInStore(tokens, accessToken);
	}

	/**
	 * Linear scan over the holders that ignores the map keys, so the match does not depend on how
	 * the store keys tokens; an empty map falls through to the failure.
	 */
	private void assertTokenInStore(Map<String, AccessTokenStoreHolder> tokens, String expectedToken) throws Exception
	{
		for (Map.Entry<String, AccessTokenStoreHolder> entry : tokens.entrySet())
		{
			// Holder, then token object, then its string; an entry whose token object is null
			// would throw NullPointerException instead of failing cleanly.
			if (entry.getValue().getAccessToken().getAccessToken().equals(expectedToken))
			{
				return;

			}
		}

		Assert.fail(String.format("%s not in saved tokens", expectedToken));
	}

	@Test
	public void checkPrivateObjectStoreForClientStoreIsWorking() throws Exception
	{
		// The test expects this flow to register a client with id "TheClientId".
		String flowName = "registerClient";
		flowRunner(flowName).run();

		ObjectStore privateClientObjectStore = objectStoreManager.getObjectStore(PRIVATE_CLIENT_STORE_OBJECT_STORE);
		Map<String, Client> clients = privateClientObjectStore.retrieveAll();
		assertClientIdInStore(clients, "TheClientId");
	}

	/**
	 * Same scan as assertTokenInStore, comparing each stored client's id and ignoring keys.
	 */
	private void assertClientIdInStore(Map<String, Client> clients, String expectedId) throws Exception
	{
		for (Map.Entry<String, Client> entry : clients.entrySet())
		{
			if (entry.getValue().getClientId().equals(expectedId))
			{
				return;
			}
		}

		Assert.fail(String.format("%s not in saved clients", expectedId));

	}

	@Test
	public void checkPrivateObjectStoreForAuthorizationCodeIsWorking() throws Exception
	{
		// Authorization-code request carrying the resource owner's username and password as body
		// parameters.
		OAuthClientRequest authorizationRequest = OAuthClientRequest.authorizationLocation(getAuthorizationEndpointUrl())
				.setResponseType("code")
				.setClientId("clientId1")
				.setRedirectURI("http://fake/redirect")
				.setParameter("username", "rousr")
				.setParameter("password", "ropwd+%")
				.buildBodyMessage();

		// Success is a 302 redirect whose Location header carries the new code as a query
		// parameter.
		PostMethod postCredentials = postOAuthClientRequestExpectingStatus(authorizationRequest, HttpConstants.HttpStatus.MOVED_TEMPORARILY.getStatusCode());
		// trim drops any surrounding whitespace the header text carries along with the code value.
		Map<String, List<String>> responseQueryParams = decodeParameters(postCredentials.getResponseHeader("Location").toString());
		String code = responseQueryParams.get("code").get(0).trim();
		// authorizationCodeStore was pointed at the private store in initializeStores, so a
		// non-null result shows the code was saved there.
		MatcherAssert.assertThat(authorizationCodeStore.retrieve(code), Matchers.is(Matchers.not(IsNull.nullValue())));
	}
}

/*
 * Unit tests for Client.isValidRedirectUri, starting from a client with only an id and adding
 * redirect URIs one at a time through the list from getRedirectUris. Exact matches pass, '*' in an
 * entry acts as a wildcard, and an entry that is not a valid regex still matches itself exactly.
 */
package com.garletia.modules.oauth2.provider.client;

import com.garletia.modules.oauth2.provider.api.client.Client;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Before;
import org.junit.Test;

public class ClientTestCase
{
	private static final String TEST_REDIRECT_URI_WITH_BAD_REGEX = "http://test.redirect.com/[boo";
	private static final String TEST_HTTP_REDIRECT_URI = "http://test.redirect.com/path";
	private static final String TEST_HTTPS_REDIRECT_URI = "https://redirect.com";

	private Client client;

	@Before
	public void initialize()
	{
		// The other constructor arguments are null, yet the tests rely on getRedirectUris
		// returning a list they can add to.
		client = new Client("test_client_id", null, null, null, null, null);
	}

	@Test
	public void isValidRedirectUriEquality()
	{

		// With no redirect URIs registered, no URI is valid.
		MatcherAssert.assertThat(client.isValidRedirectUri(TEST_HTTP_REDIRECT_URI), Matchers.is(false));
		client.getRedirectUris().add("http://other.com");
		MatcherAssert.assertThat(client.isValidRedirectUri(TEST_HTTP_REDIRECT_URI), Matchers.is(false));
		client.getRedirectUris().add(TEST_HTTP_REDIRECT_URI);
		MatcherAssert.assertThat(client.isValidRedirectUri(TEST_HTTP_REDIRECT_URI), Matchers.is(true));
		// The unclosed bracket neither breaks matching of the earlier entries nor stops this entry
		// matching itself by equality.
		client.getRedirectUris().add(TEST_REDIRECT_URI_WITH_BAD_REGEX);
		MatcherAssert.assertThat(client.isValidRedirectUri(TEST_HTTP_REDIRECT_URI), Matchers.is(true));
		MatcherAssert.assertThat(client.isValidRedirectUri(TEST_REDIRECT_URI_WITH_BAD_REGEX), Matchers.is(true));
	}

	@Test
	public void isValidRedirectUriStarPattern()
	{
		MatcherAssert.assertThat(client.isValidRedirectUri(TEST_HTTP_REDIRECT_URI), Matchers.is(false));
		client.getRedirectUris().add("http://*.redirect.com/*");
		MatcherAssert.assertThat(client.isValidRedirectUri(TEST_HTTP_REDIRECT_URI), Matchers.is(true));
		MatcherAssert.assertThat(client.isValidRedirectUri(TEST_HTTPS_REDIRECT_URI), Matchers.is(false));
		// Leading and trailing '*' accept any prefix and suffix, so both URIs now pass.
		client.getRedirectUris().add("*redirect.com*");
		MatcherAssert.assertThat(client.isValidRedirectUri(TEST_HTTP_REDIRECT_URI), Matchers.is(true));
		MatcherAssert.assertThat(client.isValidRedirectUri(TEST_HTTPS_REDIRECT_URI), Matchers.is(true));
	}

}

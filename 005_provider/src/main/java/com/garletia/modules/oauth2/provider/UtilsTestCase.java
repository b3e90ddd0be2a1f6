/*
 * Unit tests for static Utils helpers: id generation, credential extraction from Authorization
 * headers, scope splitting and joining, effective-scope checks, URL decoding and grant-type
 * parsing. Each test calls Utils directly with no setup, and the expected-exception tests pin down
 * the failing inputs.
 */
package com.garletia.modules.oauth2.provider;

import com.garletia.modules.oauth2.provider.api.Constants;
import com.garletia.modules.oauth2.provider.internal.Utils;
import com.garletia.modules.oauth2.provider.internal.processor.RequestProcessingException;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.hamcrest.CoreMatchers;
import org.hamcrest.MatcherAssert;
import org.junit.Test;
import org.mule.runtime.core.api.util.Base64;

public class UtilsTestCase {

	@Test
	public void generateUniqueId() {
		MatcherAssert.assertThat(Utils.generateUniqueId("salty"), CoreMatchers.is(CoreMatchers.not(CoreMatchers.nullValue())));
	}

	@Test
	public void extractCredentialsFromAuthorizationHeader() throws Exception {

		// Null, empty, a lone word, or a scheme other than the expected one all give null rather
		// than an exception; "Foo Ignored" against "Bar" is null.
		MatcherAssert.assertThat(Utils.extractCredentialsFromAuthorizationHeader(null, "Bar", "utf-8"), CoreMatchers.is(CoreMatchers.nullValue()));
		MatcherAssert.assertThat(Utils.extractCredentialsFromAuthorizationHeader("", "Bar", "utf-8"), CoreMatchers.is(CoreMatchers.nullValue()));
		MatcherAssert.assertThat(Utils.extractCredentialsFromAuthorizationHeader("Foo", "Bar", "utf-8"), CoreMatchers.is(CoreMatchers.nullValue()));
		MatcherAssert.assertThat(Utils.extractCredentialsFromAuthorizationHeader("Foo Ignored", "Bar", "utf-8"), CoreMatchers.is(CoreMatchers.nullValue()));
		String credentials = "credentials";
		// For Basic the value is Base64-decoded: "Basic " plus the encoding of "credentials"
		// yields "credentials".
		MatcherAssert.assertThat(Utils.extractCredentialsFromAuthorizationHeader("Basic " + Base64.encodeBytes(credentials.getBytes()), "Basic", "utf-8"), CoreMatchers.is(credentials));
		// For Bearer the text after the scheme comes back unchanged.
		MatcherAssert.assertThat(Utils.extractCredentialsFromAuthorizationHeader("Bearer credentials", "Bearer", "utf-8"), CoreMatchers.is(credentials));

	}

	@Test
	public void tokenizeScope() {

		// Null and empty input give an empty set, not null.
		MatcherAssert.assertThat(Utils.tokenize(null), CoreMatchers.is(Collections.emptySet()));
		MatcherAssert.assertThat(Utils.tokenize(""), CoreMatchers.is(Collections.emptySet()));
		// Runs of spaces are collapsed and ends trimmed; hasItems only proves these tokens are
		// present, not that nothing else, such as an empty token, is.
		MatcherAssert.assertThat(Utils.tokenize(" SCOPE1 "), CoreMatchers.hasItems("SCOPE1"));
		MatcherAssert.assertThat(Utils.tokenize(" SCOPE1  SCOPE2  "), CoreMatchers.hasItems("SCOPE1", "SCOPE2"));
		// With "," as delimiter, spaces around each part are trimmed as well, so both forms give
		// SCOPE1 and SCOPE2.
		MatcherAssert.assertThat(Utils.tokenize(" SCOPE1,SCOPE2  ", ","), CoreMatchers.hasItems("SCOPE1", "SCOPE2"));
		MatcherAssert.assertThat(Utils.tokenize(" SCOPE1, SCOPE2  ", ","), CoreMatchers.hasItems("SCOPE1", "SCOPE2"));

	}

	@Test
	public void stringifyScopes() {
		// Null and empty both give "" rather than null.
		MatcherAssert.assertThat(Utils.stringifyScopes(null), CoreMatchers.is(""));
		MatcherAssert.assertThat(Utils.stringifyScopes(Collections.emptySet()), CoreMatchers.is(""));
		MatcherAssert.assertThat(Utils.stringifyScopes(new HashSet<>(Arrays.asList("SCOPE1"))), CoreMatchers.is("SCOPE1"));
		// HashSet order is not fixed, so either order is accepted; items are joined by a single
		// space.
		MatcherAssert.assertThat(Utils.stringifyScopes(new HashSet<>(Arrays.asList("SCOPE1", "SCOPE2"))), CoreMatchers.anyOf(CoreMatchers.is("SCOPE1 SCOPE2"), CoreMatchers.is("SCOPE2 SCOPE1")));

	}

	/**
	 * An empty requested set fails even though the second and third arguments agree on SCOPE1.
	 */
	@Test(expected = RequestProcessingException.class)
	public void computeEffectiveScopeMissingRequestedScope() throws RequestProcessingException {
		Utils.computeEffectiveScopeOrFail(Collections.emptySet(), Utils.tokenize("SCOPE1"), Utils.tokenize("SCOPE1 SCOPE2"));
	}

	@Test(expected = RequestProcessingException.class)
	public void computeEffectiveScopeUnsupportedRequestedScope() throws RequestProcessingException {
		// SCOPE3 is requested but appears in neither of the other two sets.
		Utils.computeEffectiveScopeOrFail(Utils.tokenize("SCOPE3"), Utils.tokenize("SCOPE1"), Utils.tokenize("SCOPE1 SCOPE2"));
	}

	@Test(expected = RequestProcessingException.class)
	public void computeEffectiveScopeObsoleteClientScopes() throws RequestProcessingException {
		// SCOPE1 is in the third set but not the second, so the request fails.
		Utils.computeEffectiveScopeOrFail(Utils.tokenize("SCOPE1"), Utils.tokenize("SCOPE3"), Utils.tokenize("SCOPE1 SCOPE2"));
	}

	@Test
	public void computeEffectiveScope() throws RequestProcessingException {
		// SCOPE2 is in all three sets, giving {SCOPE2}; SCOPE3 in the second set only does no harm
		// because it was not requested.
		MatcherAssert.assertThat(Utils.computeEffectiveScopeOrFail(Utils.tokenize("SCOPE2"), Utils.tokenize("SCOPE2 SCOPE3"), Utils.tokenize("SCOPE1 SCOPE2")),
				CoreMatchers.is(new HashSet(Collections.singletonList("SCOPE2"))));

	}

	@Test
	public void urlDecode() {
		MatcherAssert.assertThat(Utils.urlDecode("a%20b"), CoreMatchers.is("a b"));
	}

	@Test(expected = IllegalArgumentException.class)
	public void parseProviderGrantTypesFailure() {
		// One unknown name fails the whole string even though AUTHORIZATION_CODE is valid; names
		// here are separated by a space.
		Utils.parseProviderGrantTypes("AUTHORIZATION_CODE ABC");
	}

	@Test
	public void parseProviderGrantTypes() {
		// Null and blank give an empty set; "AUTHORIZATION_CODE, IMPLICIT" maps each name to its
		// ProviderGrantType constant.
		MatcherAssert.assertThat(Utils.parseProviderGrantTypes(null), CoreMatchers.is(Collections.emptySet()));
		MatcherAssert.assertThat(Utils.parseProviderGrantTypes("  "), CoreMatchers.is(Collections.emptySet()));
		MatcherAssert.assertThat(Utils.parseProviderGrantTypes("AUTHORIZATION_CODE, IMPLICIT"), CoreMatchers.is(new HashSet<>(Arrays.asList(Constants.ProviderGrantType.AUTHORIZATION_CODE, Constants.ProviderGrantType.IMPLICIT))));

	}
}

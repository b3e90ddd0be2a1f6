/*
 * Runs the OAuth2 provider end to end over HTTP: the authorization endpoint (login page and
 * credential post), the token endpoint for several grant types, and resources that need an access
 * token. Each test builds a request with the Leeloo OAuthClientRequest builder and sends it as a
 * Commons HttpClient method through base-class helpers that take the required status. It then
 * checks error or token fields read from the response body or the Location header. Tests share the
 * base class's client object, and those that change its grant types, secret or type call
 * updateClientInOS before sending. A few tests run configured flows with flowRunner and inspect
 * the resulting Event.
 */
package com.garletia.modules.oauth2.provider;

import static net.smartam.leeloo.client.request.OAuthClientRequest.authorizationLocation;
import static net.smartam.leeloo.client.request.OAuthClientRequest.tokenLocation;
import static net.smartam.leeloo.common.message.types.GrantType.AUTHORIZATION_CODE;
import static org.apache.commons.lang3.RandomStringUtils.randomAlphanumeric;
import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.both;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.greaterThan;
import static org.hamcrest.Matchers.hasEntry;
import static org.hamcrest.Matchers.hasKey;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.isEmptyString;
import static org.hamcrest.Matchers.lessThan;
import static org.hamcrest.Matchers.not;
import static org.hamcrest.Matchers.nullValue;
import static org.hamcrest.core.AllOf.allOf;
import static org.mule.runtime.http.api.HttpConstants.HttpStatus.TOO_MANY_REQUESTS;
import static org.mule.runtime.http.api.HttpConstants.HttpStatus.UNAUTHORIZED;
import static org.mule.runtime.http.api.HttpHeaders.Names.AUTHORIZATION;
import static org.mule.runtime.http.api.HttpHeaders.Names.WWW_AUTHENTICATE;
import static org.mule.runtime.http.api.HttpHeaders.Values.APPLICATION_X_WWW_FORM_URLENCODED;

import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.garletia.modules.oauth2.provider.api.Constants.RequestGrantType;
import com.garletia.modules.oauth2.provider.api.client.ClientType;

import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.smartam.leeloo.client.request.OAuthClientRequest;
import net.smartam.leeloo.common.message.types.GrantType;

import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.junit.Test;
import org.mule.runtime.api.event.Event;
import org.mule.runtime.api.metadata.MediaType;
import org.mule.runtime.api.metadata.TypedValue;

/**
 * Core tests for the oauth2-provider module.
 */
public class OAuth2ProviderModuleCoreTestCase extends AbstractOAuth2ProviderModuleTestCase {

    private static final String CLIENT_RESTRICTED_RESOURCE_PATH = "/client_only";

    /**
     * Supplies the configuration file name to the base class, so every test here runs against the
     * endpoints and flows declared in that XML.
     */
    @Override
    protected String doGetConfigFile() {
        return "oauth2-core-tests-http-config.xml";
    }

    @Override
    protected String buildURL(final String path) {
        return getProtocol() + "://localhost:" + port.getNumber() + path;
    }

    // ---------------- AUTHZ TESTS

    @Test
    public void accessLoginPageBadMethod() throws Exception {
        // No OAuth parameters are set, so the request is rejected on the HTTP method alone and
        // never reaches parameter validation.
        OAuthClientRequest authorizationRequest = authorizationLocation(getAuthorizationEndpointUrl()).buildQueryMessage();
        PutMethod putAuthorization = new PutMethod(authorizationRequest.getLocationUri());

        // PUT is not an accepted method on the authorization endpoint, so 405 is required rather
        // than an OAuth error.
        executeHttpMethodExpectingStatus(putAuthorization, 405);
    }

    @Test
    public void accessLoginPageEmptyRequest() throws Exception {
        // An empty query is the smallest request that reaches parameter checks; response_type is
        // the first one reported missing.
        OAuthClientRequest authorizationRequest = authorizationLocation(getAuthorizationEndpointUrl()).buildQueryMessage();
        GetMethod getAuthorization = new GetMethod(authorizationRequest.getLocationUri());

        // With no client or redirect URI there is nowhere to redirect, so the error comes back as
        // a 400 with the error in the body.
        executeHttpMethodExpectingStatus(getAuthorization, 400);

        String responseBody = getAuthorization.getResponseBodyAsString();
        // The error body is form-encoded, so it is decoded like URL parameters into a map of name
        // to list of values, and get(0) takes the first value.
        Map<String, List<String>> urlParameters = decodeParameters(responseBody);

        assertThat(urlParameters.get("error").get(0), is(equalTo("unsupported_response_type")));
        assertThat(urlParameters.get("error_description").get(0), is(equalTo("Missing mandatory parameter: response_type")));
    }

    @Test
    public void accessLoginPageBadResponseType() throws Exception {
        // The response type is present but unknown, so the error changes from "missing" to "not
        // supported" and echoes the bad value.
        OAuthClientRequest authorizationRequest = authorizationLocation(getAuthorizationEndpointUrl())
            .setResponseType("_bad_")
            .buildQueryMessage();
        GetMethod getAuthorization = new GetMethod(authorizationRequest.getLocationUri());

        executeHttpMethodExpectingStatus(getAuthorization, 400);

        String responseBody = getAuthorization.getResponseBodyAsString();
        Map<String, List<String>> urlParameters = decodeParameters(responseBody);

        assertThat(urlParameters.get("error").get(0), is(equalTo("unsupported_response_type")));
        assertThat(urlParameters.get("error_description").get(0),
                   is(equalTo("Response type '_bad_' is not supported")));
    }

    @Test
    public void accessLoginPageBadClientId() throws Exception {
        // A valid response type with an unknown client id fails client lookup. Only the error code
        // is asserted because the description wording varies.
        OAuthClientRequest authorizationRequest = authorizationLocation(getAuthorizationEndpointUrl())
            .setResponseType("code")
            .setClientId("_bad_")
            .buildQueryMessage();
        GetMethod getAuthorization = new GetMethod(authorizationRequest.getLocationUri());

        executeHttpMethodExpectingStatus(getAuthorization, 400);

        String responseBody = getAuthorization.getResponseBodyAsString();
        Map<String, List<String>> urlParameters = decodeParameters(responseBody);

        assertThat(urlParameters.get("error").get(0), is(equalTo("unauthorized_client")));
        // Error description depends on security provider used
    }

    @Test
    public void accessLoginPageBadRedirectUri() throws Exception {
        // The client is known but the redirect URI does not match, so invalid_redirection_uri is
        // returned directly with 400 and no redirect is sent.
        OAuthClientRequest authorizationRequest = authorizationLocation(getAuthorizationEndpointUrl())
            .setResponseType("code")
            .setClientId("clientId1")
            .setRedirectURI("_bad_")
            .buildQueryMessage();
        GetMethod getAuthorization = new GetMethod(authorizationRequest.getLocationUri());

        executeHttpMethodExpectingStatus(getAuthorization, 400);

        String responseBody = getAuthorization.getResponseBodyAsString();
        Map<String, List<String>> urlParameters = decodeParameters(responseBody);

        assertThat(urlParameters.get("error").get(0), is(equalTo("invalid_redirection_uri")));
        // Error description differs depending on the security provider used
    }

    @Test
    public void accessLoginPageWithScopeFailureAuthorizationCodeGrant() throws Exception {
        // Client and redirect URI are valid but the scope is not allowed. Because the redirect
        // target is trusted at this point, the error goes back by redirect instead of in the body.
        OAuthClientRequest authorizationRequest = authorizationLocation(getAuthorizationEndpointUrl())
            .setResponseType("code")
            .setClientId("clientId1")
            .setRedirectURI("http://fake/redirect")
            .setScope("test_scope")
            .buildQueryMessage();
        GetMethod getAuthorization = new GetMethod(authorizationRequest.getLocationUri());
        // Redirects are turned off so the 302 and its Location header can be inspected; following
        // it would try to reach the fake host.
        getAuthorization.setFollowRedirects(false);

        executeHttpMethodExpectingStatus(getAuthorization, 302);

        String location = getAuthorization.getResponseHeader("Location").getValue();
        assertThat(location, is(not(nullValue())));

        URI locationUri = new URI(location);
        // For response_type code the error parameters travel in the query part of the redirect
        // URI.
        assertThat("authorization code grant type location has query", locationUri.getQuery(), is(not(nullValue())));

        Map<String, List<String>> urlParameters = decodeParameters(location);

        assertThat(urlParameters.get("error").get(0), is(equalTo("invalid_scope")));
    }

    @Test
    public void accessLoginPageWithScopeFailureImplicitGrant() throws Exception {
        // Same scope failure with response_type token. This test checks that the implicit flow
        // puts the error in the fragment, not the query.
        OAuthClientRequest authorizationRequest = authorizationLocation(getAuthorizationEndpointUrl())
            .setResponseType("token")
            .setClientId("clientId1")
            .setRedirectURI("http://fake/redirect")
            .setScope("test_scope")
            .buildQueryMessage();
        GetMethod getAuthorization = new GetMethod(authorizationRequest.getLocationUri());
        // Redirects are disabled for the same reason as in the code-grant case: the Location
        // header is what gets checked.
        getAuthorization.setFollowRedirects(false);

        executeHttpMethodExpectingStatus(getAuthorization, 302);

        String location = getAuthorization.getResponseHeader("Location").getValue();
        assertThat(location, is(not(nullValue())));

        URI locationUri = new URI(location);
        // The implicit flow must not expose its parameters in the query, so a null query and a
        // non-null fragment are both required.
        assertThat("token grant type location has no query", locationUri.getQuery(), is(nullValue()));
        assertThat("token grant type location has fragment", locationUri.getFragment(), is(not(nullValue())));

        // decodeParameters is given the whole Location value here, so it has to find the error in
        // the fragment for this assertion to hold.
        Map<String, List<String>> urlParameters = decodeParameters(location);

        assertThat(urlParameters.get("error").get(0), is(equalTo("invalid_scope")));
    }

    @Test
    public void accessLoginPageSuccess() throws Exception {
        // A fully valid GET with no credentials returns the login page instead of redirecting.
        OAuthClientRequest authorizationRequest = authorizationLocation(getAuthorizationEndpointUrl())
            .setResponseType("code")
            .setClientId("clientId1")
            .setRedirectURI("http://fake/redirect")
            .buildQueryMessage();
        GetMethod getAuthorization = new GetMethod(authorizationRequest.getLocationUri());

        executeHttpMethodExpectingStatus(getAuthorization, 200);

        // The page must be served as HTML, compared against the RFC string form of MediaType.HTML.
        assertThat(getAuthorization.getResponseHeader("Content-Type").getValue(),
                   is(equalTo(MediaType.HTML.toRfcString())));

        String responseBody = getAuthorization.getResponseBodyAsString();
        assertThat(responseBody, containsString("<html>"));

        // The form must carry the request's response type, client id and redirect URI as fields,
        // so the credential POST can send them back.
        assertHasFormFieldContaining(responseBody, "code");
        assertHasFormFieldContaining(responseBody, "clientId1");
        assertHasFormFieldContaining(responseBody, "http://fake/redirect");
    }

    @Test
    public void validateCredentialsNoParamProvided() throws Exception {
        // A POST with an empty body fails the same way as the empty GET: missing response_type,
        // 400 and the error in the body.
        OAuthClientRequest authorizationRequest = authorizationLocation(getAuthorizationEndpointUrl())
            .buildBodyMessage();

        PostMethod postCredentials = postOAuthClientRequestExpectingStatus(authorizationRequest, 400);

        // No Location header confirms the error was not sent by redirect, since no client or
        // redirect URI was given.
        assertThat(postCredentials.getResponseHeader("Location"), is(nullValue()));

        String responseBody = postCredentials.getResponseBodyAsString();
        Map<String, List<String>> urlParameters = decodeParameters(responseBody);

        assertThat(urlParameters.get("error").get(0), is(equalTo("unsupported_response_type")));
        assertThat(urlParameters.get("error_description").get(0),
                   is(equalTo("Missing mandatory parameter: response_type")));
    }

    @Test
    public void validateCredentialsNoCredentialsProvided() throws Exception {
        // Response type, client and redirect URI are valid but username and password are absent.
        // The error therefore goes to the redirect URI with a 302.
        final OAuthClientRequest authorizationRequest = authorizationLocation(getAuthorizationEndpointUrl())
            .setResponseType("code")
            .setClientId("clientId1")
            .setRedirectURI("http://fake/redirect")
            .buildBodyMessage();

        PostMethod postCredentials = postOAuthClientRequestExpectingStatus(authorizationRequest, 302);
        String location = postCredentials.getResponseHeader("Location").getValue();
        assertThat(location, is(not(nullValue())));

        Map<String, List<String>> urlParameters = decodeParameters(location);

        assertThat(urlParameters.get("error").get(0), is(equalTo("invalid_request")));
        // username is named as the missing parameter, so it is checked before password.
        assertThat(urlParameters.get("error_description").get(0),
                   is(equalTo("Missing mandatory parameter: username")));

        String responseBody = postCredentials.getResponseBodyAsString();
        // On a redirect the error lives only in the Location URL, so the body must be empty.
        assertThat(responseBody, isEmptyString());
    }

    @Test
    public void validateCredentialsInvalidCredentialsAuthorizationCodeGrant() throws Exception {
        // Wrong password with response_type code; the shared helper asserts the access_denied
        // redirect.
        doValidateCredentialsInvalidCredentials("code");
    }

    @Test
    public void validateCredentialsInvalidCredentialsImplicitGrant() throws Exception {
        // Same wrong-password check for response_type token, so both login paths reject bad
        // credentials the same way.
        doValidateCredentialsInvalidCredentials("token");
    }

    @Test
    public void validateCredentialsValidCredentials() throws Exception {
        // Valid resource owner credentials for rousr. The password contains '+' and '%', which
        // form encoding treats specially, so success depends on them being encoded and decoded
        // intact.
        OAuthClientRequest authorizationRequest = authorizationLocation(getAuthorizationEndpointUrl())
            .setResponseType("code")
            .setClientId("clientId1")
            .setRedirectURI("http://fake/redirect")
            .setParameter("username", "rousr")
            .setParameter("password", "ropwd+%")
            .buildBodyMessage();

        PostMethod postCredentials = postOAuthClientRequestExpectingStatus(authorizationRequest, 302);
        // validateSuccessfulLoginResponse is told to expect a code parameter in the redirect and
        // returns the decoded parameters.
        validateSuccessfulLoginResponse(postCredentials, "code");
    }

    @Test
    public void validateCredentialsValidCredentialsWithState() throws Exception {
        // A random 10-character state makes sure the value is echoed back as sent and not taken
        // from a fixed value.
        final String testState = randomAlphanumeric(10);

        OAuthClientRequest authorizationRequest = authorizationLocation(getAuthorizationEndpointUrl())
            .setResponseType("code")
            .setClientId("clientId1")
            .setRedirectURI("http://fake/redirect")
            .setParameter("username", "rousr")
            .setParameter("password", "ropwd+%")
            .setState(testState)
            .buildBodyMessage();

        PostMethod postCredentials = postOAuthClientRequestExpectingStatus(authorizationRequest, 302);

        Map<String, List<String>> urlParameters = validateSuccessfulLoginResponse(postCredentials, "code");

        // The state sent in the login POST must come back unchanged in the success redirect,
        // beside the code.
        assertThat(urlParameters.get("state").get(0), is(equalTo(testState)));
    }

    // ---------------- TOKEN TESTS

    @Test
    public void tokenExchangeEmptyRequest() throws Exception {
        // A raw PostMethod is used instead of the builder so the body is truly empty.
        PostMethod postToken = new PostMethod(getTokenEndpointURL());
        // The form content type is set by hand so the endpoint parses the empty body as form
        // parameters and reports the missing grant_type.
        postToken.setRequestHeader("Content-Type", APPLICATION_X_WWW_FORM_URLENCODED.toRfcString());

        executeHttpMethodExpectingStatus(postToken, 400);

        // assertEqualJsonObj compares the JSON body as an object, so key order in the response
        // does not matter.
        assertEqualJsonObj(
            "{\"error\":\"invalid_request\",\"error_description\":\"Missing mandatory parameter: "
                + "grant_type\"}", postToken);
    }

    @Test
    public void tokenExchangeUnsupportedGrantType() throws Exception {
        // GrantType.NONE is sent as 'none', which the endpoint rejects as an unsupported grant
        // type with 400.
        OAuthClientRequest oAuthClientRequest = tokenLocation(getTokenEndpointURL())
            .setGrantType(GrantType.NONE)
            .buildBodyMessage();

        PostMethod postToken = postOAuthClientRequestExpectingStatus(oAuthClientRequest, 400);

        assertEqualJsonObj(
            "{\"error\":\"unsupported_grant_type\",\"error_description\":\"Grant type 'none' is not supported\"}",
            postToken);
    }

    @Test
    public void tokenExchangeNoCredentials() throws Exception {
        // A client id without a secret or Authorization header gives no client authentication at
        // all. This yields 400 invalid_client, unlike the 401 for wrong Basic credentials.
        OAuthClientRequest oAuthClientRequest = tokenLocation(getTokenEndpointURL())
            .setGrantType(GrantType.AUTHORIZATION_CODE)
            .setClientId("clientId1")
            .buildBodyMessage();

        PostMethod postToken = postOAuthClientRequestExpectingStatus(oAuthClientRequest, 400);

        assertEqualJsonObj(
            "{\"error\":\"invalid_client\",\"error_description\":\"Invalid credentials\"}",
            postToken);
    }

    @Test
    public void tokenExchangeBrokenAuthorization() throws Exception {
        OAuthClientRequest oAuthClientRequest = tokenLocation(getTokenEndpointURL())
            .setGrantType(GrantType.AUTHORIZATION_CODE)
            .setClientId("clientId1")
            .buildBodyMessage();
        // The header value is not a Basic credential, so it fails header parsing with
        // invalid_request before any client lookup.
        oAuthClientRequest.setHeaders(Collections.singletonMap(AUTHORIZATION, "_broken_"));

        PostMethod postToken = postOAuthClientRequestExpectingStatus(oAuthClientRequest, 400);

        assertEqualJsonObj(
            "{\"error\":\"invalid_request\",\"error_description\":\"Invalid 'Authorization' header\"}",
            postToken);
    }

    @Test
    public void tokenExchangeBadAuthorization() throws Exception {
        OAuthClientRequest oAuthClientRequest = tokenLocation(getTokenEndpointURL())
            .setGrantType(GrantType.AUTHORIZATION_CODE)
            .setClientId("clientId1")
            .buildBodyMessage();
        // A well-formed Basic header with unknown credentials fails authentication, which returns
        // 401 instead of 400.
        oAuthClientRequest.setHeaders(Collections.singletonMap(AUTHORIZATION, getValidBasicAuthHeaderValue("_bad_",
                                                                                                            "_bad_")));

        PostMethod postToken = postOAuthClientRequestExpectingStatus(oAuthClientRequest, 401);

        // Error description depends on the security provider used
        assertThat(postToken.getResponseBodyAsString(), containsString("\"error\":\"invalid_client\""));
    }

    @Test
    public void tokenExchangeInvalidRequestUri() throws Exception {
        // Client authentication is valid and a dummy code is given, but redirect_uri is missing.
        // The response reports the missing redirect_uri, so this check comes before any check of
        // the code.
        OAuthClientRequest oAuthClientRequest = tokenLocation(getTokenEndpointURL())
            .setGrantType(GrantType.AUTHORIZATION_CODE)
            .setClientId("clientId1")
            .setCode("_ignored_")
            .buildBodyMessage();
        oAuthClientRequest.setHeaders(Collections.singletonMap(AUTHORIZATION,
                                                               getValidBasicAuthHeaderValue("clientId1", "clpwd+%")));

        PostMethod postToken = postOAuthClientRequestExpectingStatus(oAuthClientRequest, 400);

        assertEqualJsonObj(
            "{\"error\":\"invalid_redirection_uri\",\"error_description\":\"Missing mandatory parameter: "
                + "redirect_uri\"}", postToken);
    }

    @Test
    public void tokenExchangeInvalidGrant() throws Exception {
        // Valid client and redirect URI with an unknown code give invalid_grant. The same message
        // is used for expired codes.
        OAuthClientRequest oAuthClientRequest = tokenLocation(getTokenEndpointURL())
            .setGrantType(GrantType.AUTHORIZATION_CODE)
            .setClientId("clientId1")
            .setCode("_invalid_")
            .setRedirectURI("http://fake/redirect")
            .buildBodyMessage();
        oAuthClientRequest.setHeaders(Collections.singletonMap(AUTHORIZATION,
                                                               getValidBasicAuthHeaderValue("clientId1", "clpwd+%")));

        PostMethod postToken = postOAuthClientRequestExpectingStatus(oAuthClientRequest, 400);

        assertEqualJsonObj(
            "{\"error\":\"invalid_grant\",\"error_description\":\"Authorization code is invalid or expired\"}",
            postToken);
    }

    @Test
    public void tokenExchangeMultipleAuthentications() throws Exception {
        OAuthClientRequest authorizationRequest = authorizationLocation(getAuthorizationEndpointUrl())
            .setResponseType("code")
            .setClientId("clientId1")
            .setRedirectURI("http://fake/redirect")
            .setScope("USER")
            .buildQueryMessage();

        GetMethod getAuthorization = new GetMethod(authorizationRequest.getLocationUri());

        // The client is authenticated twice, by client_id/client_secret in the body and by the
        // Basic header. The endpoint refuses to choose between them and returns invalid_request.
        OAuthClientRequest oAuthClientRequest = tokenLocation(getTokenEndpointURL())
            .setGrantType(GrantType.AUTHORIZATION_CODE)
            .setCode("__valid__")
            .setRedirectURI("http://fake/redirect")
            .setClientId("clientId1")
            .setClientSecret("clientSecret1")
            .buildBodyMessage();
        oAuthClientRequest.setHeaders(Collections.singletonMap(AUTHORIZATION,
                                                               getValidBasicAuthHeaderValue("clientId1", "clpwd+%")));
        PostMethod postToken = postOAuthClientRequestExpectingStatus(oAuthClientRequest, 400);

        assertEqualJsonObj(
            "{\"error\":\"invalid_request\",\"error_description\":\"Multiple client authentications found\"}",
            postToken);
    }

    @Test
    public void tokenExchangeExpiredAuthorizationCode() throws Exception {
        // First runs the successful exchange, which uses the "__valid__" code once.
        tokenExchangeValidUsernamePassword();

        // Sending the same code again after it was already exchanged must give invalid_grant, so a
        // code can be used only once.
        OAuthClientRequest oAuthClientRequest = tokenLocation(getTokenEndpointURL())
            .setGrantType(GrantType.AUTHORIZATION_CODE)
            .setCode("__valid__")
            .setClientId("clientId1")
            .setClientSecret("clientSecret1")
            .setRedirectURI("http://fake/redirect")
            .buildBodyMessage();

        PostMethod postToken = postOAuthClientRequestExpectingStatus(oAuthClientRequest, 400);

        assertEqualJsonObj(
            "{\"error\":\"invalid_grant\",\"error_description\":\"Authorization code is invalid or "
                + "expired\"}",
            postToken);
    }

    @Test
    public void tokenExchangeClientNotFoundInSecurityProvider() throws Exception {
        // Simulate that client does not exist in the security provider, so authentication fails, force using basic Auth
        client.setPrincipal(null);

        OAuthClientRequest oAuthClientRequest = tokenLocation(getTokenEndpointURL())
            .setGrantType(GrantType.AUTHORIZATION_CODE)
            .setCode("__valid__")
            .setClientId("clientId1")
            .setRedirectURI("http://fake/redirect")
            .buildBodyMessage();
        // With no principal on the client, the Basic header with a wrong password cannot
        // authenticate the client.
        oAuthClientRequest.setHeaders(Collections.singletonMap(AUTHORIZATION,
                                                               getValidBasicAuthHeaderValue("clientId1", "_bad_")));

        PostMethod postToken = postOAuthClientRequestExpectingStatus(oAuthClientRequest, 401);

        // A 401 on the token endpoint must carry a WWW-Authenticate challenge.
        assertThat(postToken.getResponseHeader(WWW_AUTHENTICATE),
                   is(not(nullValue())));

        assertEqualJsonObj("{\"error\":\"invalid_client\",\"error_description\":\"Invalid credentials\"}",
                           postToken);
    }

    @Test
    public void tokenExchangeClientIdIsValidSecurityProviderPrincipal() throws Exception {
        // When authenticating with the security provider, the principal does not match the client id, but it should
        // pass anyways
        setupClient("clusr", null);

        // Credentials go in the body as client_id and client_secret; the request must still
        // succeed with 200 after the setupClient change above.
        OAuthClientRequest oAuthClientRequest = tokenLocation(getTokenEndpointURL())
            .setGrantType(GrantType.AUTHORIZATION_CODE)
            .setCode("__valid__")
            .setClientId("clientId1")
            .setClientSecret("clientSecret1")
            .setRedirectURI("http://fake/redirect")
            .buildBodyMessage();

        // Success here shows authentication with the body secret does not require the principal to
        // equal the client id.
        PostMethod postToken = postOAuthClientRequestExpectingStatus(oAuthClientRequest, 200);

        validateSuccessfulTokenResponseNoScopeNoRefresh(getContentAsMap(postToken));
    }

    @Test
    public void tokenExchangeValidUsernamePassword() throws Exception {
        // Credentials in the body; the code, client, secret and redirect URI all match, so a token
        // is issued. tokenExchangeExpiredAuthorizationCode reuses this test as its first step.
        OAuthClientRequest oAuthClientRequest = tokenLocation(getTokenEndpointURL())
            .setGrantType(GrantType.AUTHORIZATION_CODE)
            .setCode("__valid__")
            .setClientId("clientId1")
            .setClientSecret("clientSecret1")
            .setRedirectURI("http://fake/redirect")
            .buildBodyMessage();

        PostMethod postToken = postOAuthClientRequestExpectingStatus(oAuthClientRequest, 200);

        // The helper parses the JSON body into a map, checks a token response with no scope and no
        // refresh token, and returns the map.
        validateSuccessfulTokenResponseNoScopeNoRefresh(getContentAsMap(postToken));
    }

    @Test
    public void tokenExchangeValidBasicAuth() throws Exception {
        // Client authentication comes only from the Basic header, with no client_secret in the
        // body, so only one authentication method is present.
        OAuthClientRequest oAuthClientRequest = tokenLocation(getTokenEndpointURL())
            .setGrantType(GrantType.AUTHORIZATION_CODE)
            .setCode("__valid__")
            .setClientId("clientId1")
            .setRedirectURI("http://fake/redirect")
            .buildBodyMessage();
        oAuthClientRequest.setHeaders(Collections.singletonMap(AUTHORIZATION,
                                                               getValidBasicAuthHeaderValue("clientId1", "clpwd+%")));

        PostMethod postToken = postOAuthClientRequestExpectingStatus(oAuthClientRequest, 200);

        validateSuccessfulTokenResponseNoScopeNoRefresh(getContentAsMap(postToken));
    }

    @Test
    public void tokenExchangeValidClientSecret() throws Exception {
        // Body-only client authentication using the stored client secret instead of a password.
        OAuthClientRequest oAuthClientRequest = tokenLocation(getTokenEndpointURL())
            .setGrantType(GrantType.AUTHORIZATION_CODE)
            .setCode("__valid__")
            .setClientId("clientId1")
            .setClientSecret("clientSecret1")
            .setRedirectURI("http://fake/redirect")
            .buildBodyMessage();

        PostMethod postToken = postOAuthClientRequestExpectingStatus(oAuthClientRequest, 200);

        validateSuccessfulTokenResponseNoScopeNoRefresh(getContentAsMap(postToken));
    }

    @Test
    public void tokenExchangePublicClient() throws Exception {
        // A public client has no secret, so both the secret and the type are changed before
        // saving.
        client.setSecret(null);
        client.setType(ClientType.PUBLIC);

        // The changed client must be saved before the request, or the endpoint would still see the
        // confidential client.
        updateClientInOS();

        // No secret and no Authorization header are sent; this succeeds only because the client is
        // now public.
        OAuthClientRequest oAuthClientRequest = tokenLocation(getTokenEndpointURL())
            .setGrantType(GrantType.AUTHORIZATION_CODE)
            .setCode("__valid__")
            .setClientId("clientId1")
            .setRedirectURI("http://fake/redirect")
            .buildBodyMessage();

        PostMethod postToken = postOAuthClientRequestExpectingStatus(oAuthClientRequest, 200);

        validateSuccessfulTokenResponseNoScopeNoRefresh(getContentAsMap(postToken));
    }

    @Test
    public void tokenRequestBadClientAuthorization() throws Exception {
        // Password grant with valid user credentials but bad client credentials. Client
        // authentication fails first, giving 401 invalid_client.
        final OAuthClientRequest oAuthClientRequest = tokenLocation(getTokenEndpointURL())
            .setGrantType(GrantType.PASSWORD)
            .setUsername("rousr")
            .setPassword("ropwd+%")
            .buildBodyMessage();
        oAuthClientRequest.setHeaders(Collections.singletonMap(AUTHORIZATION,
                                                               getValidBasicAuthHeaderValue("_bad_", "_bad_")));

        PostMethod postToken = postOAuthClientRequestExpectingStatus(oAuthClientRequest, 401);

        assertThat(postToken.getResponseBodyAsString(), containsString("\"error\":\"invalid_client\""));
    }

    @Test
    public void tokenRequestBadResourceOwnerCredentials() throws Exception {
        // The client must be allowed the password grant, or the request would be refused for the
        // grant type before the user's password is checked.
        client.getAuthorizedGrantTypes().add(RequestGrantType.PASSWORD);
        updateClientInOS();

        // The client is valid but the user password is wrong. The result is 400 with
        // access_denied, not a client error.
        final OAuthClientRequest oAuthClientRequest = tokenLocation(getTokenEndpointURL())
            .setGrantType(GrantType.PASSWORD)
            .setUsername("rousr")
            .setPassword("_bad_")
            .buildBodyMessage();
        oAuthClientRequest.setHeaders(Collections.singletonMap(AUTHORIZATION,
                                                               getValidBasicAuthHeaderValue("clientId1", "clpwd+%")));

        PostMethod postToken = postOAuthClientRequestExpectingStatus(oAuthClientRequest, 400);

        assertThat(postToken.getResponseBodyAsString(), containsString("\"error\":\"access_denied\""));
    }

    // ---------------- PROTECTED RESOURCE TESTS

    @Test
    public void accessProtectedResourceWithoutToken() throws Exception {
        // No token at all; the resource must refuse access with 401.
        GetMethod getProtectedResource = new GetMethod(getProtectedResourceURL("/protected"));

        executeHttpMethodExpectingStatus(getProtectedResource, UNAUTHORIZED.getStatusCode());

        assertThat(getProtectedResource.getStatusCode(), is(equalTo(UNAUTHORIZED.getStatusCode())));

        assertThat(getProtectedResource.getResponseHeader("WWW-Authenticate"), is(not(nullValue())));
        // The challenge must use the Bearer scheme with the configured realm.
        assertThat(getProtectedResource.getResponseHeader("WWW-Authenticate").getValue(),
                   is(equalTo("Bearer realm=\"OAuth2 Client Realm\"")));
    }

    @Test
    public void accessProtectedResourceWithBadAccessToken() throws Exception {
        // A token passed as the access_token query parameter that the provider never issued must
        // also be refused with 401 and the Bearer challenge.
        GetMethod getProtectedResource = new GetMethod(getProtectedResourceURL("/protected") + "?access_token=_bad_");

        executeHttpMethodExpectingStatus(getProtectedResource, 401);

        assertThat(getProtectedResource.getResponseHeader("WWW-Authenticate"), is(not(nullValue())));
        assertThat(getProtectedResource.getResponseHeader("WWW-Authenticate").getValue(),
                   is(equalTo("Bearer realm=\"OAuth2 Client Realm\"")));
    }

    @Test
    public void accessProtectedResourceWithExpiredAccessToken() throws Exception {
        // A random 20-character token that is never added to the store, so it is unknown to the
        // provider when the request arrives.
        final String accessToken = randomAlphanumeric(20);

        GetMethod getProtectedResource = new GetMethod(getProtectedResourceURL("/protected")
                                                           + "?access_token="
                                                           + accessToken);

        executeHttpMethodExpectingStatus(getProtectedResource, 401);

        assertThat(getProtectedResource.getResponseHeader("WWW-Authenticate"), is(not(nullValue())));
        assertThat(getProtectedResource.getResponseHeader("WWW-Authenticate").getValue(),
                   is(equalTo("Bearer realm=\"OAuth2 Client Realm\"")));
    }

    @Test
    public void accessProtectedResourceWithAccessTokenQueryParam() throws Exception {
        final String accessToken = randomAlphanumeric(20);
        // Put the token in the store first, so the resource request can be validated against it.
        addAccessTokenToStore(accessToken);

        // accessProtectedResource sends the token on the /protected resource and checks a
        // successful response.
        accessProtectedResource(accessToken);
    }

    @Test
    public void accessProtectedResourceWithBearerHeader() throws Exception {
        final String accessToken = randomAlphanumeric(20);
        addAccessTokenToStore(accessToken);

        // The /protected-with-bearer resource reads the token from the Authorization header
        // instead of the query.
        GetMethod getProtectedResource = new GetMethod(getProtectedResourceURL("/protected-with-bearer"));
        getProtectedResource.addRequestHeader(AUTHORIZATION, "Bearer " + accessToken);

        executeHttpMethodExpectingStatus(getProtectedResource, 200);

        // On success the resource returns its fixed body and sends no WWW-Authenticate challenge.
        assertThat(getProtectedResource.getResponseBodyAsString(), is(equalTo("accessing::protected_resource")));
        assertThat(getProtectedResource.getResponseHeader("WWW-Authenticate"), is(nullValue()));
    }

    @Test
    public void performAuthorizationCodeOAuth2DanceAndAccessProtectedResource() throws Exception {
        // Step 1 of the code flow: post valid user credentials and get a redirect holding an
        // authorization code.
        OAuthClientRequest authorizationRequest = authorizationLocation(getAuthorizationEndpointUrl())
            .setResponseType("code")
            .setClientId("clientId1")
            .setRedirectURI("http://fake/redirect")
            .setParameter("username", "rousr")
            .setParameter("password", "ropwd+%")
            .buildBodyMessage();
        PostMethod postCredentials = postOAuthClientRequestExpectingStatus(authorizationRequest, 302);

        Map<String, List<String>> authorizationResponse = validateSuccessfulLoginResponse(postCredentials, "code");

        // The issued code is taken from the redirect instead of using the fixed "__valid__" code,
        // so the whole real flow is exercised.
        final String authorizationCode = authorizationResponse.get("code").get(0);

        // Use code to get access token
        OAuthClientRequest oAuthClientRequest = tokenLocation(getTokenEndpointURL())
            .setGrantType(GrantType.AUTHORIZATION_CODE)
            .setCode(authorizationCode)
            .setClientId("clientId1")
            .setClientSecret("clientSecret1")
            .setRedirectURI("http://fake/redirect")
            .buildBodyMessage();

        // Step 2: exchange the code, with the same client and redirect URI as in step 1, for an
        // access token.
        PostMethod postToken = postOAuthClientRequestExpectingStatus(oAuthClientRequest, 200);

        Map<String, Object> tokenResponse = validateSuccessfulTokenResponseNoScopeNoRefresh(getContentAsMap(postToken));

        // Use access token to access protected resource
        String accessToken = (String) tokenResponse.get("access_token");
        // Step 3: the issued token must open the protected resource.
        accessProtectedResource(accessToken);
    }

    @Test
    public void performImplicitGrantOAuth2DanceAndAccessProtectedResource() throws Exception {
        // In the implicit flow the login POST returns the access token directly in the redirect,
        // with no token endpoint call.
        OAuthClientRequest authorizationRequest = authorizationLocation(getAuthorizationEndpointUrl())
            .setResponseType("token")
            .setClientId("clientId1")
            .setRedirectURI("http://fake/redirect")
            .setParameter("username", "rousr")
            .setParameter("password", "ropwd+%")
            .buildBodyMessage();

        PostMethod postToken = postOAuthClientRequestExpectingStatus(authorizationRequest, 302);

        Map<String, List<String>> tokenResponse = validateSuccessfulLoginResponse(postToken, "access_token");
        String accessToken = tokenResponse.get("access_token").get(0);

        accessProtectedResource(accessToken);
    }

    @Test
    public void performResourceOwnerPasswordCredentialsGrantOAuth2DanceAndAccessProtectedResource() throws Exception {
        // The password grant must be allowed for the client and saved before the token request.
        client.getAuthorizedGrantTypes().add(RequestGrantType.PASSWORD);

        updateClientInOS();

        // Here username and password are set through setParameter instead of setUsername and
        // setPassword, so they go into the body as plain form fields.
        OAuthClientRequest oAuthClientRequest = tokenLocation(getTokenEndpointURL())
            .setGrantType(GrantType.PASSWORD)
            .setParameter("username", "rousr")
            .setParameter("password", "ropwd+%")
            .buildBodyMessage();
        oAuthClientRequest.setHeaders(Collections.singletonMap(AUTHORIZATION, getValidBasicAuthHeaderValue("clientId1",
                                                                                                            "clpwd+%")));

        PostMethod postToken = postOAuthClientRequestExpectingStatus(oAuthClientRequest, 200);

        Map<String, Object> tokenResponse = validateSuccessfulTokenResponseNoScopeNoRefresh(getContentAsMap(postToken));

        String accessToken = (String) tokenResponse.get("access_token");
        accessProtectedResource(accessToken);
    }

    @Test
    public void performClientCredentialsGrantOAuth2DanceAndAccessProtectedResourceWithClientPassword() throws Exception {
        // The client credentials grant must be allowed for the client and saved first.
        client.getAuthorizedGrantTypes().add(RequestGrantType.CLIENT_CREDENTIALS);

        updateClientInOS();

        // The grant type is set as a raw string parameter, and only the Basic header identifies
        // the client.
        OAuthClientRequest oAuthClientRequest = tokenLocation(getTokenEndpointURL())
            .setParameter("grant_type", "client_credentials")
            .buildBodyMessage();
        // The Basic header carries the client's password, the one also used with the security
        // provider.
        oAuthClientRequest.setHeaders(Collections.singletonMap(AUTHORIZATION, getValidBasicAuthHeaderValue("clientId1",
                                                                                                            "clpwd+%")));

        PostMethod postToken = postOAuthClientRequestExpectingStatus(oAuthClientRequest, 200);

        Map<String, Object> tokenResponse = validateSuccessfulTokenResponseNoScopeNoRefresh(getContentAsMap(postToken));

        String accessToken = (String) tokenResponse.get("access_token");
        accessProtectedResource(accessToken);
    }

    @Test
    public void performClientCredentialsGrantOAuth2DanceAndAccessProtectedResourceWithClientSecret() throws Exception {
        client.getAuthorizedGrantTypes().add(RequestGrantType.CLIENT_CREDENTIALS);

        updateClientInOS();

        OAuthClientRequest oAuthClientRequest = tokenLocation(getTokenEndpointURL())
            .setParameter("grant_type", "client_credentials")
            .buildBodyMessage();
        // The same flow authenticated with the stored client secret. Together with the previous
        // test this shows that both forms of client credential are accepted.
        oAuthClientRequest.setHeaders(Collections.singletonMap(AUTHORIZATION,
                                                               getValidBasicAuthHeaderValue("clientId1", "clientSecret1")));

        PostMethod postToken = postOAuthClientRequestExpectingStatus(oAuthClientRequest, 200);

        Map<String, Object> tokenResponse = validateSuccessfulTokenResponseNoScopeNoRefresh(getContentAsMap(postToken));

        String accessToken = (String) tokenResponse.get("access_token");
        accessProtectedResource(accessToken);
    }

    @Test
    public void multipleInvalidCredentialsAreRejected() throws Exception {
        // Each helper call is one failed login for rousr with the wrong password, and each still
        // gets the normal access_denied redirect.
        String responseType = "code";
        // First two invalid credential attempts will be rejected.
        doValidateCredentialsInvalidCredentials(responseType);
        doValidateCredentialsInvalidCredentials(responseType);

        // The third failed attempt in a row for the same user must be blocked with 429 instead of
        // a redirect, so the order of these three requests matters.
        OAuthClientRequest authorizationRequest = authorizationLocation(getAuthorizationEndpointUrl())
            .setResponseType("code")
            .setClientId("clientId1")
            .setRedirectURI("http://fake/redirect")
            .setParameter("username", "rousr")
            .setParameter("password", "__BAD__")
            .buildBodyMessage();

        // Third invalid authorization fails.
        postOAuthClientRequestExpectingStatus(authorizationRequest, TOO_MANY_REQUESTS.getStatusCode());
    }

    @Test
    public void getAccessTokenWithGETAndFail() throws Exception {
        // A token request sent with the GET method instead of POST must be rejected.

        final OAuthClientRequest oAuthClientRequest = tokenLocation(getTokenEndpointURL())
            .setParameter("grant_type", AUTHORIZATION_CODE.toString())
            .setParameter("code", "useless_authentication_code")
            .setParameter("client_id", "clientId1")
            .setParameter("client_secret", "clientSecret1")
            .setParameter("redirect_uri", "http://fake/redirect")
            .buildQueryMessage();

        /**
         * Expected HTTP status code is 405, Method Not Allowed
         * */
        getOAuthClientRequestExpectingStatus(oAuthClientRequest, 405);
    }

    @Test
    public void tokenAttributesHaveCorrectValues() throws Exception {
        // Get a valid access token
        OAuthClientRequest authorizationRequest = authorizationLocation(getAuthorizationEndpointUrl())
            .setResponseType("code")
            .setClientId("clientId1")
            .setRedirectURI("http://fake/redirect")
            .setParameter("username", "rousr")
            .setParameter("password", "ropwd+%")
            .buildBodyMessage();
        PostMethod postCredentials = postOAuthClientRequestExpectingStatus(authorizationRequest, 302);

        Map<String, List<String>> authorizationResponse = validateSuccessfulLoginResponse(postCredentials, "code");
        final String authorizationCode = authorizationResponse.get("code").get(0);

        OAuthClientRequest oAuthClientRequest = tokenLocation(getTokenEndpointURL())
            .setGrantType(GrantType.AUTHORIZATION_CODE)
            .setCode(authorizationCode)
            .setClientId("clientId1")
            .setClientSecret("clientSecret1")
            .setRedirectURI("http://fake/redirect")
            .buildBodyMessage();

        PostMethod postToken = postOAuthClientRequestExpectingStatus(oAuthClientRequest, 200);

        Map<String, Object> tokenResponse = validateSuccessfulTokenResponseNoScopeNoRefresh(getContentAsMap(postToken));

        final String accessToken = (String) tokenResponse.get("access_token");

        // Try to fetch attributes of the access token
        Event event = flowRunner("testAttributes").withVariable("ACCESS_TOKEN", accessToken).run();

        // The token ttl is checked against a range, as some time passes between issuing the token and reading it
        Long tokenTtl = (Long) ((TypedValue) event.getVariables().get("tokenTtl")).getValue();
        // The ttl must lie strictly between the two bounds; its unit is whatever the
        // testAttributes flow reports.
        assertThat(tokenTtl, is(both(greaterThan(5000000000l)).and(lessThan(10000000000l))));

        // Invoke the flow again
        event = flowRunner("testAttributes").withVariable("ACCESS_TOKEN", accessToken).run();

        // The second token ttl must be less than the first one
        Long tokenTtl2 = (Long) ((TypedValue) event.getVariables().get("tokenTtl")).getValue();
        // The second read must return a strictly smaller value, since the remaining time shrinks
        // between the two flow runs.
        assertThat(tokenTtl2, is(lessThan(tokenTtl)));
    }

    @Test
    public void payloadIsCorrectlyGenerated() throws Exception {
        // Obtain a valid access token
        final OAuthClientRequest authorizationRequest = authorizationLocation(getAuthorizationEndpointUrl())
            .setResponseType("code")
            .setClientId("clientId1")
            .setRedirectURI("http://fake/redirect")
            .setParameter("username", "rousr")
            .setParameter("password", "ropwd+%")
            .buildBodyMessage();
        PostMethod postCredentials = postOAuthClientRequestExpectingStatus(authorizationRequest, 302);

        Map<String, List<String>> authorizationResponse = validateSuccessfulLoginResponse(postCredentials, "code");
        final String authorizationCode = authorizationResponse.get("code").get(0);

        OAuthClientRequest oAuthClientRequest = tokenLocation(getTokenEndpointURL())
            .setGrantType(GrantType.AUTHORIZATION_CODE)
            .setCode(authorizationCode)
            .setClientId("clientId1")
            .setClientSecret("clientSecret1")
            .setRedirectURI("http://fake/redirect")
            .buildBodyMessage();

        PostMethod postToken = postOAuthClientRequestExpectingStatus(oAuthClientRequest, 200);

        Map<String, Object> tokenResponse = validateSuccessfulTokenResponseNoScopeNoRefresh(getContentAsMap(postToken));

        final String accessToken = (String) tokenResponse.get("access_token");

        // Validate the access token
        Event event = flowRunner("validateToken").withVariable("ACCESS_TOKEN", accessToken).run();

        // The flow's payload is JSON text. Gson parses it into a map of strings, and the anonymous
        // TypeToken subclass keeps the Map<String, String> generic type for the parse.
        Map<String, String> payload = (new Gson()).fromJson(event.getMessage()
                                                                    .getPayload()
                                                                    .getValue()
                                                                    .toString(),
                                                            new TypeToken<Map<String, String>>() {}.getType());

        // expires_in is only required to exist, since its value depends on timing. client_id and
        // username must match the login, and scope is empty because none was requested.
        assertThat(payload, allOf(hasKey("expires_in"),
                                  hasEntry("client_id", "clientId1"),
                                  hasEntry("username", "rousr"),
                                  hasEntry("scope", "")));
    }

    /**
     * Shared check for a wrong password with a given response type. A valid client and redirect
     * URI make the error go back by redirect; multipleInvalidCredentialsAreRejected relies on each
     * call being one failed attempt.
     */
    private void doValidateCredentialsInvalidCredentials(final String responseType) throws Exception {
        OAuthClientRequest authorizationRequest = authorizationLocation(getAuthorizationEndpointUrl())
            .setResponseType(responseType)
            .setClientId("clientId1")
            .setRedirectURI("http://fake/redirect")
            .setParameter("username", "rousr")
            .setParameter("password", "__BAD__")
            .buildBodyMessage();
        // The status is 302 rather than 400 because the client and redirect URI are valid, so the
        // failure is reported at the redirect target.
        PostMethod postCredentials = postOAuthClientRequestExpectingStatus(authorizationRequest, 302);

        String location = postCredentials.getResponseHeader("Location").getValue();
        assertThat(location, is(not(nullValue())));

        Map<String, List<String>> urlParameters = decodeParameters(location);

        // Only the error code is fixed; the description depends on the security provider.
        assertThat(urlParameters.get("error").get(0), is(equalTo("access_denied")));
        // Error description depends on the security provider

        String responseBody = postCredentials.getResponseBodyAsString();
        // As with other redirected errors, the error is only in the Location URL and the body must
        // be empty.
        assertThat(responseBody, isEmptyString());
    }

}

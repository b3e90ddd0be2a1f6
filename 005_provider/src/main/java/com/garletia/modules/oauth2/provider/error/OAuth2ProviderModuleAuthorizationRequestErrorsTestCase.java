/*
 * Tests how the authorization endpoint reports malformed or rejected authorization requests.
 * Before each test a builder is rebuilt with a valid code request for clientId1, and the client's
 * scopes are limited to USER. Each test changes or duplicates one parameter and sends the request
 * with redirects turned off. It then checks the error in one of two places: in the Location of a
 * 302 response, or in the body of a 400 response when no usable redirect target exists. One test
 * instead repeats a POST with a bad password until the endpoint answers 429.
 */
package com.garletia.modules.oauth2.provider.error;

import com.garletia.modules.oauth2.provider.AbstractOAuth2ProviderModuleTestCase;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import net.smartam.leeloo.client.request.OAuthClientRequest;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Before;
import org.junit.Test;
import org.mule.runtime.http.api.HttpConstants;
import org.mule.runtime.http.api.HttpHeaders;

public class OAuth2ProviderModuleAuthorizationRequestErrorsTestCase extends AbstractOAuth2ProviderModuleTestCase
{

    /**
     * Tests change this builder through its setters, so it must be rebuilt before each test;
     * resetRequest does that.
     */
    private OAuthClientRequest.AuthenticationRequestBuilder authenticationRequestBuilder;

    @Before
    public void resetRequest() throws Exception
    {
        //Create base request to be modified
        authenticationRequestBuilder = OAuthClientRequest.authorizationLocation(getAuthorizationEndpointUrl())
                                                         .setResponseType("code")
                                                         .setClientId("clientId1")
                                                         .setRedirectURI("http://fake/redirect")
                                                         .setScope("USER")
                                                         .setParameter("username", "rousr")
                                                         .setParameter("password", "ropwd+%");
    }

    @Override
    protected void doSetUp() throws Exception
    {
        super.doSetUp();
        // The single registered scope is USER, so the wrong_scope and some_invalid_scope requests
        // fall outside the client's scopes.
        client.setScopes(new HashSet<>(Collections.singletonList("USER")));
        // Must run after setScopes, so the stored client holds the reduced scope set.
        updateClientInOS();
    }

    @Override
    protected String doGetConfigFile()
    {
        return "authorization-errors-config.xml";
    }

    /**
     * Looks for a form-style error in the body. For example, invalid_redirection_uri must appear
     * as the text error=invalid_redirection_uri.
     */
    private void assertFailingRequest(HttpMethodBase method, String expectedErrorCode, int statusCode) throws Exception
    {
        executeHttpMethodExpectingStatus(method, statusCode);
        String responseBody = method.getResponseBodyAsString();
        MatcherAssert.assertThat(responseBody, Matchers.containsString(String.format("error=%s", expectedErrorCode)));
    }

    /**
     * Expects the error to come back through a redirect. It reads the first error value from the
     * Location query. A missing Location header or a missing error parameter ends in a
     * NullPointerException instead of a clean assertion failure.
     */
    private void assertInvalidRequest(HttpMethodBase method, String expectedErrorCode) throws Exception
    {
        executeHttpMethodExpectingStatus(method, 302);
        Header locationHeader = method.getResponseHeader("Location");
        String location = locationHeader.getValue();
        Map<String, List<String>> urlParameters = decodeParameters(location);
        MatcherAssert.assertThat(urlParameters.get("error").get(0), Matchers.is(Matchers.equalTo(expectedErrorCode)));
    }

    private void assertBadRequest(HttpMethodBase method, String expectedErrorCode) throws Exception
    {
        // Used where the redirect target itself is unusable, so the error comes in a 400 body
        // instead of a redirect.
        assertFailingRequest(method, expectedErrorCode, HttpConstants.HttpStatus.BAD_REQUEST.getStatusCode());
    }

    @Test
    public void duplicateGrantTypeWithGET() throws Exception
    {
        // Sends response_type twice; a repeated parameter must be reported as invalid_request
        // through the redirect.
        assertDuplicateParameterWithGET("response_type=some_other_response_type");
    }

    @Test
    public void duplicateClientIdTypeWithGET() throws Exception
    {
        assertDuplicateParameterWithGET("client_id=some_other_client_id");
    }

    @Test
    public void duplicateRedirectUriWithGET() throws Exception
    {
        // The redirect URI no longer matches a usable target, so the error comes in the body with
        // 400 instead of a redirect. The second redirect_uri is added to the end of the built query
        // string, as the builder keeps one value per name.
        OAuthClientRequest authorizationRequest = authenticationRequestBuilder.buildQueryMessage();
        GetMethod getAuthorization = new GetMethod(authorizationRequest.getLocationUri());
        getAuthorization.setQueryString(getAuthorization.getQueryString() + "&redirect_uri=http://fake/redirect/otherThing");
        getAuthorization.setFollowRedirects(false);

        assertBadRequest(getAuthorization, "invalid_redirection_uri");
    }

    @Test
    public void duplicateScopeTypeWithGET() throws Exception
    {
        assertDuplicateParameterWithGET("scope=some_other_scope");
    }

    /**
     * With no response type, the expected error is unsupported_response_type rather than
     * invalid_request.
     */
    @Test
    public void missingResponseTypeWithGET() throws Exception
    {
        // arrange
        //Build request
        OAuthClientRequest authorizationRequest = authenticationRequestBuilder.setResponseType(null).buildQueryMessage();
        GetMethod getAuthorization = new GetMethod(authorizationRequest.getLocationUri());
        getAuthorization.setFollowRedirects(false);

        // act and assert
        assertInvalidRequest(getAuthorization, "unsupported_response_type");
    }


    /**
     * Without a client id the endpoint still redirects, reporting invalid_request.
     */
    @Test
    public void missingClientIdWithGET() throws Exception
    {
        // arrange
        //Build request
        OAuthClientRequest authorizationRequest = authenticationRequestBuilder.setClientId(null).buildQueryMessage();
        GetMethod getAuthorization = new GetMethod(authorizationRequest.getLocationUri());
        getAuthorization.setFollowRedirects(false);

        // act and assert
        assertInvalidRequest(getAuthorization, "invalid_request");
    }

    /**
     * A redirect URI that cannot be parsed leaves nowhere to redirect to, so this case expects 400
     * instead of 302.
     */
    @Test
    public void invalidRedirectUriWithGET() throws Exception
    {
        // arrange
        //Build request
        OAuthClientRequest authorizationRequest = authenticationRequestBuilder.setRedirectURI("__bad__").buildQueryMessage();
        GetMethod getAuthorization = new GetMethod(authorizationRequest.getLocationUri());
        getAuthorization.setFollowRedirects(false);

        // act and assert
        assertBadRequest(getAuthorization, "invalid_redirection_uri");
    }

    /**
     * An unknown client id is reported as unauthorized_client through the redirect.
     */
    @Test
    public void unauthorizedClientMissingClientWithGET() throws Exception
    {
        // arrange
        //Build request
        OAuthClientRequest authorizationRequest = authenticationRequestBuilder.setClientId("some_unauthorized_client").buildQueryMessage();
        GetMethod getAuthorization = new GetMethod(authorizationRequest.getLocationUri());
        getAuthorization.setFollowRedirects(false);

        // act and assert
        assertInvalidRequest(getAuthorization, "unauthorized_client");
    }

    /**
     * A scope outside the client's USER scope is reported as invalid_scope.
     */
    @Test
    public void unauthorizedClientWrongScopeWithGET() throws Exception
    {
        // arrange
        //Build request
        OAuthClientRequest authorizationRequest = authenticationRequestBuilder.setScope("wrong_scope").buildQueryMessage();
        GetMethod getAuthorization = new GetMethod(authorizationRequest.getLocationUri());
        getAuthorization.setFollowRedirects(false);

        // act and assert
        assertInvalidRequest(getAuthorization, "invalid_scope");
    }

    @Test
    public void unsupportedResponseType() throws Exception
    {
        // arrange
        //Build request
        OAuthClientRequest authorizationRequest = authenticationRequestBuilder.setResponseType("some_unsupported_response_type").buildQueryMessage();
        GetMethod getAuthorization = new GetMethod(authorizationRequest.getLocationUri());
        getAuthorization.setFollowRedirects(false);

        // act and assert
        assertInvalidRequest(getAuthorization, "unsupported_response_type");
    }

    @Test
    public void invalidScope() throws Exception
    {
        // arrange
        //Build request
        OAuthClientRequest authorizationRequest = authenticationRequestBuilder.setScope("some_invalid_scope").buildQueryMessage();
        GetMethod getAuthorization = new GetMethod(authorizationRequest.getLocationUri());
        getAuthorization.setFollowRedirects(false);

        // act and assert
        assertInvalidRequest(getAuthorization, "invalid_scope");
    }

    /**
     * Replaces the builder's valid password and sends the same POST four times. The first two
     * attempts must be denied through a redirect, and the third and fourth must receive 429. Each
     * execution counts as an attempt, so the order of these calls matters.
     */
    @Test
    public void tooManyRequests() throws Exception
    {
        // arrange
        OAuthClientRequest authorizationRequest = authenticationRequestBuilder.setParameter("password", "__bad_password__").buildBodyMessage();
        PostMethod post = buildPostMethod(authorizationRequest);

        assertInvalidRequest(post, "access_denied");
        assertInvalidRequest(post, "access_denied");

        executeHttpMethodExpectingStatus(post, HttpConstants.HttpStatus.TOO_MANY_REQUESTS.getStatusCode());
        executeHttpMethodExpectingStatus(post, HttpConstants.HttpStatus.TOO_MANY_REQUESTS.getStatusCode());
    }

    /**
     * extraParameter must be a name=value pair without a leading ampersand. It is added to the end
     * of the already built query, so a value such as scope=some_other_scope makes that name appear
     * twice in the request.
     */
    private void assertDuplicateParameterWithGET(final String extraParameter) throws Exception
    {
        //Build request
        OAuthClientRequest authorizationRequest = authenticationRequestBuilder.buildQueryMessage();
        GetMethod get = new GetMethod(authorizationRequest.getLocationUri());
        get.setQueryString(get.getQueryString() + "&" + extraParameter);
        get.setFollowRedirects(false);
        //Execute request
        assertInvalidRequest(get, "invalid_request");
    }

    private PostMethod buildPostMethod(final OAuthClientRequest oAuthClientRequest) throws UnsupportedEncodingException
    {
        PostMethod postMethod = new PostMethod(oAuthClientRequest.getLocationUri());
        // The body is already form-encoded by the builder and is sent with the form content type.
        // The charset is the JVM default, so parameter bytes depend on the platform where
        // non-ASCII text is involved.
        postMethod.setRequestEntity(new StringRequestEntity(oAuthClientRequest.getBody(), HttpHeaders.Values.APPLICATION_X_WWW_FORM_URLENCODED.toRfcString(),
                Charset.defaultCharset().toString()));
        return postMethod;
    }
}

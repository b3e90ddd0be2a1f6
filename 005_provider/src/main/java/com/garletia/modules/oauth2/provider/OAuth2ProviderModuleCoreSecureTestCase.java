/*
 * Integration tests that drive an OAuth2 provider over mutual-TLS HTTPS, covering the
 * authorization endpoint, the token endpoint and protected resources. Each test builds a request
 * URL and form body with the leeloo OAuthClientRequest builder, sends it through a new Apache
 * HttpClient from getSecureClient, and asserts on the status code, the Location header,
 * form-decoded parameters or a JSON error body. Several tests first change the inherited `client`
 * (grant types, secret, type, principal) and call updateClientInOS, so the change is in place
 * before the request is sent. The dance tests chain these steps: credentials to the authorization
 * endpoint, then the code to the token endpoint, then the token to a protected resource.
 */
package com.garletia.modules.oauth2.provider;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.emptyArray;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.isEmptyString;
import static org.hamcrest.Matchers.not;
import static org.hamcrest.Matchers.nullValue;

import com.garletia.modules.oauth2.provider.api.Constants;
import com.garletia.modules.oauth2.provider.api.client.ClientType;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import net.smartam.leeloo.client.request.OAuthClientRequest;
import net.smartam.leeloo.common.message.types.GrantType;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContexts;
import org.junit.Test;
import org.mule.runtime.api.metadata.MediaType;
import org.mule.runtime.core.api.util.FileUtils;
import org.mule.runtime.core.api.util.IOUtils;
import org.mule.runtime.http.api.HttpConstants;
import org.mule.runtime.http.api.HttpHeaders;

/**
 * Runs the OAuth2 scenarios against the HTTPS configuration, using helpers inherited from
 * AbstractOAuth2ProviderModuleTestCase for endpoint URLs, parameter decoding and response
 * validation. Every request goes through a client built with the keystore and truststore below, so
 * the server must accept this client certificate and present one the truststore accepts.
 */
public class OAuth2ProviderModuleCoreSecureTestCase extends AbstractOAuth2ProviderModuleTestCase {

  /**
   * Path of the resource guarded by access-token validation; used by accessProtectedResource and
   * by the negative token tests, which all pass the token as an access_token query parameter.
   */
  private static final String PROTECTED_RESOURCE_PATH = "/protected";

  private static final String CLIENT_RESTRICTED_RESOURCE_PATH = "/client_only";

  /**
   * Classpath-relative resource names, resolved against this class by getSslContext; the keystore
   * supplies the client certificate and the truststore decides which server certificates are
   * accepted.
   */
  private static final String keyStorePath = "tls/clientKeystore";
  private static final String trustStorePath = "tls/trustStore";
  /**
   * Opens the keystore and the truststore alike, since getSslContext passes it to both
   * loadKeyMaterial and loadTrustMaterial.
   */
  private static final String storePassword = "mulepassword";
  /**
   * Unlocks the private key entry inside the keystore; it is separate from the store password,
   * even though both currently hold the same value.
   */
  private static final String keyPassword = "mulepassword";
  /**
   * Handed to SSLContexts.useProtocol, so the context is created for this TLS version alone.
   */
  private static final String protocol = "TLSv1.2";

  /**
   * Points the inherited setup at the HTTPS configuration resource rather than a plain-HTTP one.
   */
  @Override
  protected String doGetConfigFile() {
    return "oauth2-core-tests-https-config.xml";
  }

  /**
   * Gives the scheme for this suite; it must agree with the HTTPS configuration, or requests would
   * not reach the TLS listener.
   */
  @Override
  protected String getProtocol() {
    return "https";
  }

  /**
   * Convenience GET that follows redirects; it builds a fresh SSL context and client on every
   * call, so no connection state carries over between requests.
   */
  protected static HttpResponse executeGetRequest(String url) throws IOException,
      GeneralSecurityException {
    HttpClient client = getSecureClient(false);
    HttpGet getMethod = new HttpGet(url);

    return client.execute(getMethod);
  }

  /**
   * Builds a new client for each request. Passing true stops HttpClient from following redirects,
   * which the tests need when they read a 302's Location header from a GET. A POST that gets a 302
   * is returned as-is even with false, because HttpClient's default redirect strategy only follows
   * redirects for GET and HEAD.
   */
  private static HttpClient getSecureClient(boolean disableRedirectHandling)
      throws IOException, GeneralSecurityException {
    HttpClientBuilder clientBuilder =
        HttpClients.custom().setSslcontext(getSslContext());

    if (disableRedirectHandling) {
      clientBuilder.disableRedirectHandling();
    }

    HttpClient secureClient =
        clientBuilder.build();
    return secureClient;
  }

  /**
   * Rebuilds the SSLContext from the resource files on each call; it throws IOException if a store
   * file cannot be read and GeneralSecurityException if a password or store format is rejected.
   */
  private static SSLContext getSslContext() throws IOException,
      GeneralSecurityException {
    File keyStore =
        org.apache.commons.io.FileUtils.getFile(FileUtils.getResourcePath(keyStorePath,
            OAuth2ProviderModuleCoreSecureTestCase.class));
    File trustStore =
        org.apache.commons.io.FileUtils.getFile(FileUtils.getResourcePath(trustStorePath,
            OAuth2ProviderModuleCoreSecureTestCase.class));

    // The SSLContexts builder takes passwords as char arrays, so the string constants are
    // converted here.
    char[] storePass = storePassword.toCharArray();
    char[] keyPass = keyPassword.toCharArray();

    // Key material makes the client present its certificate for mutual TLS; trust material limits
    // which server certificates are accepted. Both are needed before build() for the handshake to
    // succeed.
    SSLContext customSslContext =
        SSLContexts
            .custom()
            .useProtocol(protocol)
            .loadKeyMaterial(keyStore, storePass, keyPass)
            .loadTrustMaterial(trustStore, storePass)
            .build();
    return customSslContext;
  }

  /********************** Tests ******************************/

  @Test
  public void accessLoginPageBadMethod() throws Exception {
    // No parameters at all: the URL is just the authorization endpoint, because only the HTTP
    // method is under test.
    OAuthClientRequest authorizationRequest =
        OAuthClientRequest.authorizationLocation(getAuthorizationEndpointUrl())
            .buildQueryMessage();

    HttpPut putAuthorization =
        new HttpPut(authorizationRequest.getLocationUri());

    // authorization endpoint without credentials endpoint does not accept
    // the PUT method
    HttpResponse response =
        getSecureClient(false).execute(putAuthorization);
    // The provider answers PUT with 405 Method Not Allowed before it looks at any OAuth
    // parameters.
    assertThat(response.getStatusLine().getStatusCode(), is(405));

  }

  @Test
  public void accessLoginPageEmptyRequest() throws Exception {
    // A GET with no OAuth parameters; the provider answers in the response body, because without a
    // client or redirect URI it has nowhere to redirect.
    OAuthClientRequest authorizationRequest =
        OAuthClientRequest.authorizationLocation(getAuthorizationEndpointUrl())
            .buildQueryMessage();

    HttpGet getAuthorization =
        new HttpGet(authorizationRequest.getLocationUri());

    HttpResponse response =
        getSecureClient(false).execute(getAuthorization);
    // 400 with no redirect, so the error comes back as a form-encoded body and not in a Location
    // header.
    assertThat(response.getStatusLine().getStatusCode(), is(400));

    // The body is parsed with the same form-parameter decoder used elsewhere for Location URLs, so
    // error fields can be read the same way.
    String responseBody =
        IOUtils.toString(response.getEntity().getContent());
    Map<String, List<String>> urlParameters =
        decodeParameters(responseBody);

    // A missing response_type is reported as unsupported_response_type, not invalid_request, with
    // the description naming the missing parameter.
    assertThat(urlParameters.get("error").get(0),
        is(equalTo("unsupported_response_type")));
    assertThat(
        urlParameters.get("error_description").get(0),
        is(equalTo("Missing mandatory parameter: response_type")));
  }

  @Test
  public void accessLoginPageBadResponseType() throws Exception {
    // Only response_type is set, and to an unknown value, so the check on its value fails before
    // any client lookup.
    OAuthClientRequest authorizationRequest =
        OAuthClientRequest.authorizationLocation(getAuthorizationEndpointUrl())
            .setResponseType("_bad_")
            .buildQueryMessage();

    HttpGet getAuthorization =
        new HttpGet(authorizationRequest.getLocationUri());

    HttpResponse response =
        getSecureClient(false).execute(getAuthorization);
    assertThat(response.getStatusLine().getStatusCode(), is(400));

    String responseBody =
        IOUtils.toString(response.getEntity().getContent());
    Map<String, List<String>> urlParameters =
        decodeParameters(responseBody);

    assertThat(urlParameters.get("error").get(0),
        is(equalTo("unsupported_response_type")));
    assertThat(
        urlParameters.get("error_description").get(0),
        is(equalTo("Response type '_bad_' is not supported")));
  }


  @Test
  public void accessLoginPageBadClientId() throws Exception {
    // Valid response type but an unregistered client id; the error goes in the body because there
    // is no registered redirect URI to send it to.
    OAuthClientRequest authorizationRequest =
        OAuthClientRequest.authorizationLocation(getAuthorizationEndpointUrl())
            .setResponseType("code")
            .setClientId("_bad_")
            .buildQueryMessage();

    HttpGet getAuthorization =
        new HttpGet(authorizationRequest.getLocationUri());

    HttpResponse response =
        getSecureClient(false).execute(getAuthorization);
    assertThat(response.getStatusLine().getStatusCode(), is(400));

    String responseBody =
        IOUtils.toString(response.getEntity().getContent());
    Map<String, List<String>> urlParameters =
        decodeParameters(responseBody);

    // Only the error code is checked; the description for an unknown client is not fixed by this
    // test.
    assertThat(urlParameters.get("error").get(0),
        is(equalTo("unauthorized_client")));
  }

  @Test
  public void accessLoginPageBadRedirectUri() throws Exception {
    // Known client but a redirect URI that does not match its registration; like other
    // redirect-URI errors it comes back in the body with 400, never as a redirect to the URI being
    // rejected.
    OAuthClientRequest authorizationRequest =
        OAuthClientRequest.authorizationLocation(getAuthorizationEndpointUrl())
            .setResponseType("code")
            .setClientId("clientId1")
            .setRedirectURI("_bad_")
            .buildQueryMessage();

    HttpGet getAuthorization =
        new HttpGet(authorizationRequest.getLocationUri());

    HttpResponse response =
        getSecureClient(false).execute(getAuthorization);
    assertThat(response.getStatusLine().getStatusCode(), is(400));

    String responseBody =
        IOUtils.toString(response.getEntity().getContent());
    Map<String, List<String>> urlParameters =
        decodeParameters(responseBody);

    assertThat(urlParameters.get("error").get(0),
        is(equalTo("invalid_redirection_uri")));
  }

  @Test
  public void accessLoginPageWithScopeFailureAuthorizationCodeGrant()
      throws Exception {

    // Valid client and redirect URI with a scope the client may not request; since the redirect
    // URI is valid, the error is delivered by redirecting to it.
    OAuthClientRequest authorizationRequest =
        OAuthClientRequest.authorizationLocation(getAuthorizationEndpointUrl())
            .setResponseType("code")
            .setClientId("clientId1")
            .setRedirectURI("http://fake/redirect")
            .setScope("test_scope")
            .buildQueryMessage();

    HttpGet getAuthorization =
        new HttpGet(authorizationRequest.getLocationUri());

    // HttpClient needs to be configured not to follow redirects
    // for JUnit to be able to do proper assertions.
    HttpResponse response =
        getSecureClient(true).execute(getAuthorization);
    // A 302 here shows the scope failure goes to the client's redirect URI and not into the
    // response body.
    assertThat(response.getStatusLine().getStatusCode(), is(302));

    // Reads the first Location header; indexing [0] throws ArrayIndexOutOfBoundsException if the
    // header is absent, so the null check below only covers a header with a null value.
    String location =
        response.getHeaders(HttpHeaders.Names.LOCATION)[0].getValue();
    assertThat(location, is(not(nullValue())));

    // Parsed only to check its structure: for the code flow the error parameters must be in the
    // query string.
    URI locationUri = new URI(location);
    assertThat("authorization code grant type location has query",
        locationUri.getQuery(), is(not(nullValue())));

    // Decodes the parameters from the whole Location value; the error code must be invalid_scope.
    Map<String, List<String>> urlParameters =
        decodeParameters(location);

    assertThat(urlParameters.get("error").get(0),
        is(equalTo("invalid_scope")));

  }

  @Test
  public void accessLoginPageWithScopeFailureImplicitGrant() throws Exception {
    // Same scope failure as above but with response_type token, so the implicit-grant rules for
    // delivering errors apply.
    OAuthClientRequest authorizationRequest =
        OAuthClientRequest.authorizationLocation(getAuthorizationEndpointUrl())
            .setResponseType("token")
            .setClientId("clientId1")
            .setRedirectURI("http://fake/redirect")
            .setScope("test_scope")
            .buildQueryMessage();

    HttpGet getAuthorization =
        new HttpGet(authorizationRequest.getLocationUri());

    // HttpClient needs to be configured not to follow redirects
    // for JUnit to be able to do proper assertions.
    HttpResponse response =
        getSecureClient(true).execute(getAuthorization);
    assertThat(response.getStatusLine().getStatusCode(), is(302));

    String location =
        response.getHeaders(HttpHeaders.Names.LOCATION)[0].getValue();
    assertThat(location, is(not(nullValue())));

    // For the implicit grant the parameters travel in the URI fragment, so the query must be
    // absent and the fragment present.
    URI locationUri = new URI(location);
    assertThat("token grant type location has no query",
        locationUri.getQuery(), is(nullValue()));
    assertThat("token grant type location has fragment",
        locationUri.getFragment(), is(not(nullValue())));

    // The same decoding is applied to the full Location, so this assertion relies on
    // decodeParameters reading parameters from the fragment as well as the query.
    Map<String, List<String>> urlParameters =
        decodeParameters(location);
    assertThat(urlParameters.get("error").get(0),
        is(equalTo("invalid_scope")));
  }


  @Test
  public void accessLoginPageSuccess() throws Exception {
    // A fully valid GET with no credentials yields the login page, not a redirect, so redirect
    // handling does not matter here.
    OAuthClientRequest authorizationRequest =
        OAuthClientRequest
            .authorizationLocation(getAuthorizationEndpointUrl())
            .setResponseType("code")
            .setClientId("clientId1")
            .setRedirectURI("http://fake/redirect")
            .buildQueryMessage();

    HttpGet getAuthorization =
        new HttpGet(authorizationRequest.getLocationUri());

    HttpResponse response =
        getSecureClient(false).execute(getAuthorization);
    assertThat(response.getStatusLine().getStatusCode(), is(200));
    // Compares the first Content-Type header exactly with MediaType.HTML's RFC string, so any
    // extra parameter such as a charset on the server side would fail this check.
    assertThat(response.getHeaders(HttpHeaders.Names.CONTENT_TYPE)[0]
        .getValue(), is(equalTo(MediaType.HTML.toRfcString())));

    String responseBody =
        IOUtils.toString(response.getEntity().getContent());

    assertThat(responseBody, containsString("<html>"));
    // The login form must carry the request parameters as fields (response type, client id,
    // redirect URI) so they come back when the form is posted.
    assertHasFormFieldContaining(responseBody, "code");
    assertHasFormFieldContaining(responseBody, "clientId1");
    assertHasFormFieldContaining(responseBody, "http://fake/redirect");
  }

  @Test
  public void validateCredentialsNoParamProvided() throws Exception {
    // buildBodyMessage is used, but no entity is attached to the POST below, so the request
    // reaches the endpoint with no parameters at all.
    OAuthClientRequest authorizationRequest =
        OAuthClientRequest
            .authorizationLocation(getAuthorizationEndpointUrl())
            .buildBodyMessage();

    HttpPost postCredentials =
        new HttpPost(authorizationRequest.getLocationUri());

    HttpResponse response =
        getSecureClient(false).execute(postCredentials);
    // A POST with no parameters fails in the same way as the empty GET: 400 with the error in the
    // body.
    assertThat(response.getStatusLine().getStatusCode(), is(400));
    // emptyArray proves that no Location header exists, not just an empty one, so no redirect was
    // attempted.
    assertThat(response.getHeaders(HttpHeaders.Names.LOCATION),
        emptyArray());
    String responseBody =
        IOUtils.toString(response.getEntity().getContent());
    Map<String, List<String>> urlParameters =
        decodeParameters(responseBody);

    assertThat(urlParameters.get("error").get(0),
        is(equalTo("unsupported_response_type")));
    assertThat(
        urlParameters.get("error_description").get(0),
        is(equalTo("Missing mandatory parameter: response_type")));
  }

  @Test
  public void validateCredentialsNoCredentialsProvided() throws Exception {
    // Valid authorization parameters posted as a form but without username and password, as when
    // the login form is submitted empty.
    OAuthClientRequest authorizationRequest =
        OAuthClientRequest
            .authorizationLocation(getAuthorizationEndpointUrl())
            .setResponseType("code")
            .setClientId("clientId1")
            .setRedirectURI("http://fake/redirect")
            .buildBodyMessage();

    HttpPost postCredentials =
        new HttpPost(authorizationRequest.getLocationUri());
    // The form body from the builder is attached with the form-urlencoded content type so the
    // endpoint parses it as parameters; without it, this would look like the empty request above.
    postCredentials.setEntity(new StringEntity(authorizationRequest
        .getBody(),
        ContentType.APPLICATION_FORM_URLENCODED));

    HttpResponse response =
        getSecureClient(false).execute(postCredentials);
    // 302 even with redirect following enabled: HttpClient does not follow redirects for POST by
    // default, so the Location header can be inspected.
    assertThat(response.getStatusLine().getStatusCode(), is(302));

    String location =
        response.getHeaders(HttpHeaders.Names.LOCATION)[0].getValue();
    assertThat(location, is(not(nullValue())));

    Map<String, List<String>> urlParameters =
        decodeParameters(location);

    // Missing user credentials are reported by redirect to the client's URI as invalid_request,
    // naming username as the first missing parameter.
    assertThat(urlParameters.get("error").get(0),
        is(equalTo("invalid_request")));
    assertThat(
        urlParameters.get("error_description").get(0),
        is(equalTo("Missing mandatory parameter: username")));

    // The redirect carries no body; all information is in the Location URL.
    String responseBody =
        IOUtils.toString(response.getEntity().getContent());
    assertThat(responseBody, isEmptyString());
  }


  /**
   * Bad resource-owner password with the authorization-code response type; the shared helper
   * asserts a redirect carrying access_denied.
   */
  @Test
  public void validateCredentialsInvalidCredentialsAuthorizationCodeGrant()
      throws Exception {
    doValidateCredentialsInvalidCredentials("code");
  }

  /**
   * Same bad-password case with the implicit response type, where the error is expected in the
   * redirect's fragment.
   */
  @Test
  public void validateCredentialsInvalidCredentialsImplicitGrant()
      throws Exception {
    doValidateCredentialsInvalidCredentials("token");
  }

  @Test
  public void validateCredentialsValidCredentials() throws Exception {
    // Valid user credentials posted with the authorization request. The password contains '+' and
    // '%', which have special meaning in form encoding, so login only succeeds if the body is
    // encoded and decoded without change.
    OAuthClientRequest authorizationRequest =
        OAuthClientRequest
            .authorizationLocation(getAuthorizationEndpointUrl())
            .setResponseType("code")
            .setClientId("clientId1")
            .setRedirectURI("http://fake/redirect")
            .setParameter("username", "rousr")
            .setParameter("password", "ropwd+%")
            .buildBodyMessage();

    HttpPost postCredentials =
        new HttpPost(authorizationRequest.getLocationUri());
    postCredentials.setEntity(new StringEntity(authorizationRequest
        .getBody(),
        ContentType.APPLICATION_FORM_URLENCODED));

    HttpResponse response =
        getSecureClient(false).execute(postCredentials);
    assertThat(response.getStatusLine().getStatusCode(), is(302));

    // The helper checks that the redirect carries a "code" parameter and returns the decoded
    // parameters, which the next test uses to read state.
    validateSuccessfulLoginResponse(response, "code");
  }

  @Test
  public void validateCredentialsValidCredentialsWithState() throws Exception {
    // A random 10-character alphanumeric state, so an echoed value can only match if the provider
    // copied it from this request.
    String testState = RandomStringUtils.randomAlphanumeric(10);

    OAuthClientRequest authorizationRequest =
        OAuthClientRequest
            .authorizationLocation(getAuthorizationEndpointUrl())
            .setResponseType("code")
            .setClientId("clientId1")
            .setRedirectURI("http://fake/redirect")
            .setParameter("username", "rousr")
            .setParameter("password", "ropwd+%")
            .setState(testState)
            .buildBodyMessage();

    HttpPost postCredentials =
        new HttpPost(authorizationRequest.getLocationUri());
    postCredentials.setEntity(new StringEntity(authorizationRequest
        .getBody(),
        ContentType.APPLICATION_FORM_URLENCODED));

    HttpResponse response =
        getSecureClient(false).execute(postCredentials);
    assertThat(response.getStatusLine().getStatusCode(), is(302));

    Map<String, List<String>> urlParameters =
        validateSuccessfulLoginResponse(response, "code");
    // The state from the request must come back unchanged in the redirect next to the code.
    assertThat(urlParameters.get("state").get(0),
        is(equalTo(testState)));
  }

  @Test
  public void tokenExchangeEmptyRequest() throws Exception {
    // Posts to the token endpoint with no body; the content type is set by hand because no entity
    // is attached to supply one.
    HttpPost postToken = new HttpPost(getTokenEndpointURL());
    postToken.setHeader(HttpHeaders.Names.CONTENT_TYPE, HttpHeaders.Values.APPLICATION_X_WWW_FORM_URLENCODED
        .toRfcString());

    HttpResponse response =
        getSecureClient(false).execute(postToken);

    assertThat(response.getStatusLine().getStatusCode(), is(400));

    // The token endpoint reports errors as JSON, and assertEqualJsonObj compares the whole object,
    // so both error and error_description must match exactly.
    assertEqualJsonObj(
        "{\"error\":\"invalid_request\",\"error_description\":\"Missing mandatory parameter: grant_type\"}",
        response);
  }

  @Test
  public void tokenExchangeUnsupportedGrantType() throws Exception {
    // GrantType.NONE is sent as grant_type=none, which the provider names in its error message.
    OAuthClientRequest oAuthClientRequest =
        OAuthClientRequest.tokenLocation(getTokenEndpointURL())
            .setGrantType(GrantType.NONE)
            .buildBodyMessage();

    HttpPost postToken = new HttpPost(getTokenEndpointURL());
    postToken.setEntity(new StringEntity(oAuthClientRequest
        .getBody(),
        ContentType.APPLICATION_FORM_URLENCODED));
    HttpResponse response =
        getSecureClient(false).execute(postToken);

    assertThat(response.getStatusLine().getStatusCode(), is(400));

    assertEqualJsonObj(
        "{\"error\":\"unsupported_grant_type\",\"error_description\":\"Grant type 'none' is not supported\"}",
        response);
  }

  @Test
  public void tokenExchangeNoCredentials() throws Exception {
    // Grant type and client id only, with no secret and no Authorization header, so the client
    // cannot be authenticated.
    OAuthClientRequest oAuthClientRequest =
        OAuthClientRequest.tokenLocation(getTokenEndpointURL())
            .setGrantType(GrantType.AUTHORIZATION_CODE)
            .setClientId("clientId1")
            .buildBodyMessage();

    HttpPost postToken = new HttpPost(getTokenEndpointURL());
    postToken.setEntity(new StringEntity(oAuthClientRequest
        .getBody(),
        ContentType.APPLICATION_FORM_URLENCODED));
    HttpResponse response =
        getSecureClient(false).execute(postToken);

    // With no credentials offered at all the status is 400; compare the tests with a well-formed
    // but wrong Basic header, which get 401.
    assertThat(response.getStatusLine().getStatusCode(), is(400));

    assertEqualJsonObj(
        "{\"error\":\"invalid_client\",\"error_description\":\"Invalid credentials\"}",
        response);
  }

  @Test
  public void tokenExchangeBrokenAuthorization() throws Exception {
    OAuthClientRequest oAuthClientRequest =
        OAuthClientRequest.tokenLocation(getTokenEndpointURL())
            .setGrantType(GrantType.AUTHORIZATION_CODE)
            .setClientId("clientId1")
            .buildBodyMessage();

    HttpPost postToken =
        new HttpPost(oAuthClientRequest.getLocationUri());
    postToken.setEntity(new StringEntity(oAuthClientRequest
        .getBody(),
        ContentType.APPLICATION_FORM_URLENCODED));
    // A header value with no recognizable scheme is rejected as a malformed request before any
    // client lookup.
    postToken.setHeader(HttpHeaders.Names.AUTHORIZATION,
        "_broken_");

    HttpResponse response =
        getSecureClient(false).execute(postToken);

    assertThat(response.getStatusLine().getStatusCode(), is(400));

    assertEqualJsonObj(
        "{\"error\":\"invalid_request\",\"error_description\":\"Invalid 'Authorization' header\"}",
        response);
  }

  @Test
  public void tokenExchangeBadAuthorization() throws Exception {
    OAuthClientRequest oAuthClientRequest =
        OAuthClientRequest.tokenLocation(getTokenEndpointURL())
            .setGrantType(GrantType.AUTHORIZATION_CODE)
            .setClientId("clientId1")
            .buildBodyMessage();

    HttpPost postToken =
        new HttpPost(oAuthClientRequest.getLocationUri());
    postToken.setEntity(new StringEntity(oAuthClientRequest
        .getBody(),
        ContentType.APPLICATION_FORM_URLENCODED));
    // A well-formed Basic header for an unknown client gives 401, and only the error code is
    // checked, by substring, not the full JSON.
    postToken.setHeader(HttpHeaders.Names.AUTHORIZATION,
        getValidBasicAuthHeaderValue("_bad_", "_bad_"));

    HttpResponse response =
        getSecureClient(false).execute(postToken);

    assertThat(response.getStatusLine().getStatusCode(), is(401));

    assertThat(IOUtils.toString(response.getEntity().getContent()),
        containsString("\"error\":\"invalid_client\""));
  }

  @Test
  public void tokenExchangeInvalidRequestUri() throws Exception {
    // The client authenticates correctly and a code is present, but redirect_uri is missing; that
    // check fails first, so the code value is never examined.
    OAuthClientRequest oAuthClientRequest =
        OAuthClientRequest.tokenLocation(getTokenEndpointURL())
            .setGrantType(GrantType.AUTHORIZATION_CODE)
            .setClientId("clientId1")
            .setCode("_ignored_")
            .buildBodyMessage();

    HttpPost postToken =
        new HttpPost(oAuthClientRequest.getLocationUri());
    postToken.setEntity(new StringEntity(oAuthClientRequest
        .getBody(),
        ContentType.APPLICATION_FORM_URLENCODED));
    postToken.setHeader(HttpHeaders.Names.AUTHORIZATION,
        getValidBasicAuthHeaderValue("clientId1", "clpwd+%"));

    HttpResponse response =
        getSecureClient(false).execute(postToken);

    assertThat(response.getStatusLine().getStatusCode(), is(400));

    assertEqualJsonObj(
        "{\"error\":\"invalid_redirection_uri\",\"error_description\":\"Missing mandatory parameter: redirect_uri\"}",
        response);
  }

  @Test
  public void tokenExchangeInvalidGrant() throws Exception {
    // All parameters are present and the client authenticates, so the only failure left is the
    // unknown authorization code.
    OAuthClientRequest oAuthClientRequest =
        OAuthClientRequest.tokenLocation(getTokenEndpointURL())
            .setGrantType(GrantType.AUTHORIZATION_CODE)
            .setClientId("clientId1")
            .setCode("_invalid_")
            .setRedirectURI("http://fake/redirect")
            .buildBodyMessage();

    HttpPost postToken =
        new HttpPost(oAuthClientRequest.getLocationUri());
    postToken.setEntity(new StringEntity(oAuthClientRequest
        .getBody(),
        ContentType.APPLICATION_FORM_URLENCODED));
    postToken.setHeader(HttpHeaders.Names.AUTHORIZATION,
        getValidBasicAuthHeaderValue("clientId1", "clpwd+%"));

    HttpResponse response =
        getSecureClient(false).execute(postToken);

    assertThat(response.getStatusLine().getStatusCode(), is(400));

    assertEqualJsonObj(
        "{\"error\":\"invalid_grant\",\"error_description\":\"Authorization code is invalid or expired\"}",
        response);
  }

  @Test
  public void tokenExchangeMultipleAuthentications() throws Exception {
    // Client id and secret are in the form body while a Basic header is also sent, giving two
    // client authentications in one request.
    OAuthClientRequest oAuthClientRequest =
        OAuthClientRequest.tokenLocation(getTokenEndpointURL())
            .setGrantType(GrantType.AUTHORIZATION_CODE)
            .setCode("__valid__")
            .setRedirectURI("http://fake/redirect")
            .setClientId("clientId1")
            .setClientSecret("clientSecret1")
            .buildBodyMessage();
    oAuthClientRequest.setHeaders(Collections
        .singletonMap(HttpHeaders.Names.AUTHORIZATION,
            getValidBasicAuthHeaderValue("clientId1",
                "clpwd+%")));

    HttpPost postToken =
        new HttpPost(oAuthClientRequest.getLocationUri());
    postToken.setEntity(new StringEntity(oAuthClientRequest
        .getBody(),
        ContentType.APPLICATION_FORM_URLENCODED));
    // The header set here on the HttpPost is the one that reaches the server; together with the
    // secret in the body it triggers the multiple-authentication rejection.
    postToken.setHeader(HttpHeaders.Names.AUTHORIZATION,
        getValidBasicAuthHeaderValue("clientId1", "clpwd+%"));

    HttpResponse response =
        getSecureClient(false).execute(postToken);

    assertThat(response.getStatusLine().getStatusCode(), is(400));

    assertEqualJsonObj(
        "{\"error\":\"invalid_request\",\"error_description\":\"Multiple client authentications found\"}",
        response);

  }

  @Test
  public void tokenExchangeExpiredAuthorizationCode() throws Exception {
    // Runs the successful exchange first, so the fixed code "__valid__" is consumed; the same code
    // must then be rejected when sent again below.
    tokenExchangeValidUsernamePassword();

    OAuthClientRequest oAuthClientRequest =
        OAuthClientRequest.tokenLocation(getTokenEndpointURL())
            .setGrantType(GrantType.AUTHORIZATION_CODE)
            .setCode("__valid__")
            .setClientId("clientId1")
            .setClientSecret("clientSecret1")
            .setRedirectURI("http://fake/redirect")
            .buildBodyMessage();

    HttpPost postToken =
        new HttpPost(oAuthClientRequest.getLocationUri());
    postToken.setEntity(new StringEntity(oAuthClientRequest
        .getBody(),
        ContentType.APPLICATION_FORM_URLENCODED));

    HttpResponse response =
        getSecureClient(false).execute(postToken);

    // The reused code gets the same invalid_grant response as a code that never existed.
    assertThat(response.getStatusLine().getStatusCode(), is(400));

    assertEqualJsonObj(
        "{\"error\":\"invalid_grant\",\"error_description\":\"Authorization code is invalid or expired\"}",
        response);

  }

  @Test
  public void tokenExchangeClientNotFoundInSecurityProvider() throws Exception {
    // Clears the client's principal and saves it with updateClientInOS, so the following request
    // runs against the stored client without one.
    client.setPrincipal(null);
    updateClientInOS();

    OAuthClientRequest oAuthClientRequest =
        OAuthClientRequest.tokenLocation(getTokenEndpointURL())
            .setGrantType(GrantType.AUTHORIZATION_CODE)
            .setCode("__valid__")
            .setClientId("clientId1")
            .setRedirectURI("http://fake/redirect")
            .buildBodyMessage();

    HttpPost postToken =
        new HttpPost(oAuthClientRequest.getLocationUri());
    postToken.setEntity(new StringEntity(oAuthClientRequest
        .getBody(),
        ContentType.APPLICATION_FORM_URLENCODED));
    // Basic credentials with the right client id and a wrong password; the expected result is an
    // authentication failure.
    postToken.setHeader(HttpHeaders.Names.AUTHORIZATION,
        getValidBasicAuthHeaderValue("clientId1", "_bad_"));

    HttpResponse response =
        getSecureClient(false).execute(postToken);

    // Failed Basic authentication gives 401 with a WWW-Authenticate challenge; [0] would throw if
    // the header were absent.
    assertThat(response.getStatusLine().getStatusCode(), is(401));

    assertThat(response.getHeaders(HttpHeaders.Names.WWW_AUTHENTICATE)[0],
        is(not(nullValue())));

    assertEqualJsonObj(
        "{\"error\":\"invalid_client\",\"error_description\":\"Invalid credentials\"}",
        response);

  }

  @Test
  public void tokenExchangeClientIdIsValidSecurityProviderPrincipal()
      throws Exception {
    // Re-registers the client through setupClient with "clusr" and a null second argument before
    // exchanging the code with the client secret in the body.
    setupClient("clusr", null);

    OAuthClientRequest oAuthClientRequest =
        OAuthClientRequest.tokenLocation(getTokenEndpointURL())
            .setGrantType(GrantType.AUTHORIZATION_CODE)
            .setCode("__valid__")
            .setClientId("clientId1")
            .setClientSecret("clientSecret1")
            .setRedirectURI("http://fake/redirect")
            .buildBodyMessage();

    HttpPost postToken =
        new HttpPost(oAuthClientRequest.getLocationUri());
    postToken.setEntity(new StringEntity(oAuthClientRequest
        .getBody(),
        ContentType.APPLICATION_FORM_URLENCODED));

    HttpResponse response =
        getSecureClient(false).execute(postToken);

    assertThat(response.getStatusLine().getStatusCode(), is(200));

    // The helper parses the JSON token response, checks it has no scope and no refresh token, and
    // returns the map.
    validateSuccessfulTokenResponseNoScopeNoRefresh(getContentAsMap(response));
  }

  @Test
  public void tokenExchangeValidUsernamePassword() throws Exception {
    // Client authenticates with id and secret in the body and no Authorization header; the code,
    // redirect URI and client all match the stored fixtures.
    OAuthClientRequest oAuthClientRequest =
        OAuthClientRequest.tokenLocation(getTokenEndpointURL())
            .setGrantType(GrantType.AUTHORIZATION_CODE)
            .setCode("__valid__")
            .setClientId("clientId1")
            .setClientSecret("clientSecret1")
            .setRedirectURI("http://fake/redirect")
            .buildBodyMessage();

    HttpPost postToken =
        new HttpPost(oAuthClientRequest.getLocationUri());
    postToken.setEntity(new StringEntity(oAuthClientRequest
        .getBody(),
        ContentType.APPLICATION_FORM_URLENCODED));

    HttpResponse response =
        getSecureClient(false).execute(postToken);

    assertThat(response.getStatusLine().getStatusCode(), is(200));

    validateSuccessfulTokenResponseNoScopeNoRefresh(getContentAsMap(response));
  }

  @Test
  public void tokenExchangeValidBasicAuth() throws Exception {
    // Same exchange, but the client authenticates with only a Basic header and no secret in the
    // body.
    OAuthClientRequest oAuthClientRequest =
        OAuthClientRequest.tokenLocation(getTokenEndpointURL())
            .setGrantType(GrantType.AUTHORIZATION_CODE)
            .setCode("__valid__")
            .setClientId("clientId1")
            .setRedirectURI("http://fake/redirect")
            .buildBodyMessage();

    HttpPost postToken =
        new HttpPost(oAuthClientRequest.getLocationUri());
    postToken.setEntity(new StringEntity(oAuthClientRequest
        .getBody(),
        ContentType.APPLICATION_FORM_URLENCODED));
    postToken.setHeader(HttpHeaders.Names.AUTHORIZATION,
        getValidBasicAuthHeaderValue("clientId1", "clpwd+%"));

    HttpResponse response =
        getSecureClient(false).execute(postToken);

    assertThat(response.getStatusLine().getStatusCode(), is(200));

    validateSuccessfulTokenResponseNoScopeNoRefresh(getContentAsMap(response));
  }

  @Test
  public void tokenExchangeValidClientSecret() throws Exception {
    // Client authentication by id and secret in the form body.
    OAuthClientRequest oAuthClientRequest =
        OAuthClientRequest.tokenLocation(getTokenEndpointURL())
            .setGrantType(GrantType.AUTHORIZATION_CODE)
            .setCode("__valid__")
            .setClientId("clientId1")
            .setClientSecret("clientSecret1")
            .setRedirectURI("http://fake/redirect")
            .buildBodyMessage();

    HttpPost postToken =
        new HttpPost(oAuthClientRequest.getLocationUri());
    postToken.setEntity(new StringEntity(oAuthClientRequest
        .getBody(),
        ContentType.APPLICATION_FORM_URLENCODED));

    HttpResponse response =
        getSecureClient(false).execute(postToken);
    assertThat(response.getStatusLine().getStatusCode(), is(200));

    validateSuccessfulTokenResponseNoScopeNoRefresh(getContentAsMap(response));
  }

  @Test
  public void tokenExchangePublicClient() throws Exception {
    // Turns the client into a public client without a secret and saves it, so a code exchange with
    // only client_id must succeed.
    client.setSecret(null);
    client.setType(ClientType.PUBLIC);
    updateClientInOS();

    OAuthClientRequest oAuthClientRequest =
        OAuthClientRequest.tokenLocation(getTokenEndpointURL())
            .setGrantType(GrantType.AUTHORIZATION_CODE)
            .setCode("__valid__")
            .setClientId("clientId1")
            .setRedirectURI("http://fake/redirect")
            .buildBodyMessage();

    HttpPost postToken =
        new HttpPost(oAuthClientRequest.getLocationUri());
    postToken.setEntity(new StringEntity(oAuthClientRequest
        .getBody(),
        ContentType.APPLICATION_FORM_URLENCODED));

    HttpResponse response =
        getSecureClient(false).execute(postToken);

    assertThat(response.getStatusLine().getStatusCode(), is(200));

    validateSuccessfulTokenResponseNoScopeNoRefresh(getContentAsMap(response));
  }

  @Test
  public void tokenRequestBadClientAuthorization() throws Exception {
    // Password grant with valid user credentials but an unknown client in the Basic header; client
    // authentication fails first, with 401.
    OAuthClientRequest oAuthClientRequest =
        OAuthClientRequest.tokenLocation(getTokenEndpointURL())
            .setGrantType(GrantType.PASSWORD)
            .setUsername("rousr")
            .setPassword("ropwd+%")
            .buildBodyMessage();

    HttpPost postToken =
        new HttpPost(oAuthClientRequest.getLocationUri());
    postToken.setEntity(new StringEntity(oAuthClientRequest
        .getBody(),
        ContentType.APPLICATION_FORM_URLENCODED));
    postToken.setHeader(HttpHeaders.Names.AUTHORIZATION,
        getValidBasicAuthHeaderValue("_bad_", "_bad_"));

    HttpResponse response =
        getSecureClient(false).execute(postToken);

    assertThat(response.getStatusLine().getStatusCode(), is(401));

    assertThat(IOUtils.toString(response.getEntity().getContent()),
        containsString("\"error\":\"invalid_client\""));
  }

  @Test
  public void tokenRequestBadResourceOwnerCredentials() throws Exception {

    // Enables the password grant for the stored client and saves it, so the request can reach the
    // resource-owner credential check.
    client.getAuthorizedGrantTypes().add(Constants.RequestGrantType.PASSWORD);
    updateClientInOS();

    OAuthClientRequest oAuthClientRequest =
        OAuthClientRequest.tokenLocation(getTokenEndpointURL())
            .setGrantType(GrantType.PASSWORD)
            .setUsername("rousr")
            .setPassword("_bad_")
            .buildBodyMessage();

    HttpPost postToken =
        new HttpPost(oAuthClientRequest.getLocationUri());
    postToken.setEntity(new StringEntity(oAuthClientRequest
        .getBody(),
        ContentType.APPLICATION_FORM_URLENCODED));
    postToken.setHeader(HttpHeaders.Names.AUTHORIZATION,
        getValidBasicAuthHeaderValue("clientId1", "clpwd+%"));

    HttpResponse response =
        getSecureClient(false).execute(postToken);

    // The wrong user password gives 400 with access_denied, unlike a wrong client credential,
    // which gives 401.
    assertThat(response.getStatusLine().getStatusCode(), is(400));

    assertThat(IOUtils.toString(response.getEntity().getContent()),
        containsString("\"error\":\"access_denied\""));
  }



  @Test
  public void accessProtectedResourceWithoutToken() throws Exception {
    // Request to the protected path with no access token at all.
    HttpGet getProtectedResource =
        new HttpGet(getProtectedResourceURL(PROTECTED_RESOURCE_PATH));

    HttpResponse response =
        getSecureClient(false).execute(getProtectedResource);

    assertThat(response.getStatusLine().getStatusCode(),
        is(HttpConstants.HttpStatus.UNAUTHORIZED.getStatusCode()));
    assertThat(response.getHeaders(HttpHeaders.Names.WWW_AUTHENTICATE)[0],
        is(not(nullValue())));
    // The challenge must be exactly a Bearer challenge with this realm string, quotes included.
    assertThat(response.getHeaders(HttpHeaders.Names.WWW_AUTHENTICATE)[0]
        .getValue(),
        is(equalTo("Bearer realm=\"OAuth2 Client Realm\"")));
  }

  @Test
  public void accessProtectedResourceWithBadAccessToken() throws Exception {
    // An access token that was never issued, passed as a query parameter.
    HttpGet getProtectedResource =
        new HttpGet(getProtectedResourceURL(PROTECTED_RESOURCE_PATH)
            + "?access_token=_bad_");

    HttpResponse response =
        getSecureClient(false).execute(getProtectedResource);

    assertThat(response.getStatusLine().getStatusCode(), is(401));
    assertThat(response.getHeaders(HttpHeaders.Names.WWW_AUTHENTICATE)[0],
        is(not(nullValue())));
    assertThat(response.getHeaders(HttpHeaders.Names.WWW_AUTHENTICATE)[0]
        .getValue(),
        is(equalTo("Bearer realm=\"OAuth2 Client Realm\"")));
  }

  @Test
  public void accessProtectedResourceWithExpiredAccessToken() throws Exception {
    // A random 20-character token that is never put in the store, so the provider does not know it
    // and answers as for the bad token above.
    String accessToken = RandomStringUtils.randomAlphanumeric(20);
    HttpGet getProtectedResource =
        new HttpGet(getProtectedResourceURL(PROTECTED_RESOURCE_PATH)
            + "?access_token=" + accessToken);

    HttpResponse response =
        getSecureClient(false).execute(getProtectedResource);

    assertThat(response.getStatusLine().getStatusCode(), is(401));
    assertThat(response.getHeaders(HttpHeaders.Names.WWW_AUTHENTICATE)[0],
        is(not(nullValue())));
    assertThat(response.getHeaders(HttpHeaders.Names.WWW_AUTHENTICATE)[0]
        .getValue(),
        is(equalTo("Bearer realm=\"OAuth2 Client Realm\"")));
  }

  @Test
  public void accessProtectedResourceWithAccessTokenQueryParam()
      throws Exception {
    String accessToken = RandomStringUtils.randomAlphanumeric(20);
    // Puts the token in the store before use, so validation passes with no authorization flow.
    addAccessTokenToStore(accessToken);

    accessProtectedResource(accessToken);
  }

  @Test
  public void accessProtectedResourceWithBearerHeader() throws Exception {
    String accessToken = RandomStringUtils.randomAlphanumeric(20);
    addAccessTokenToStore(accessToken);

    // This path reads the token from the Authorization header, not the query string.
    HttpGet getProtectedResource =
        new HttpGet(getProtectedResourceURL("/protected-with-bearer"));
    // The "Bearer " prefix with its single space is required for the header value to be recognised
    // as a bearer token.
    getProtectedResource
        .addHeader(HttpHeaders.Names.AUTHORIZATION, "Bearer " + accessToken);

    HttpResponse response =
        getSecureClient(false).execute(getProtectedResource);

    assertThat(response.getStatusLine().getStatusCode(), is(200));
    assertThat(
        IOUtils.toString(response.getEntity().getContent()),
        is(equalTo("accessing::protected_resource")));
    // A successful access carries no WWW-Authenticate challenge.
    assertThat(response.getHeaders(HttpHeaders.Names.WWW_AUTHENTICATE),
        is(emptyArray()));
  }

  @Test
  public void performAuthorizationCodeOAuth2DanceAndAccessProtectedResource()
      throws Exception {
    String authorizationCode;
    String accessToken;
    Map<String, Object> tokenResponse;

    // First step of the code flow: log the user in at the authorization endpoint by posting
    // credentials with the authorization parameters.
    OAuthClientRequest authorizationRequest =
        OAuthClientRequest
            .authorizationLocation(getAuthorizationEndpointUrl())
            .setResponseType("code")
            .setClientId("clientId1")
            .setRedirectURI("http://fake/redirect")
            .setParameter("username", "rousr")
            .setParameter("password", "ropwd+%")
            .buildBodyMessage();

    HttpPost postCredentials =
        new HttpPost(authorizationRequest.getLocationUri());
    postCredentials.setEntity(new StringEntity(authorizationRequest
        .getBody(),
        ContentType.APPLICATION_FORM_URLENCODED));

    HttpResponse response =
        getSecureClient(false).execute(postCredentials);
    // The POST's 302 is returned rather than followed, so the code can be read from its Location
    // header.
    assertThat(response.getStatusLine().getStatusCode(), is(302));

    Map<String, List<String>> authorizationResponse =
        validateSuccessfulLoginResponse(response, "code");

    // Takes the first value of the code parameter; it replaces the fixed "__valid__" code used by
    // the single-step token tests.
    authorizationCode = authorizationResponse.get("code").get(0);

    // Exchanges the issued code, authenticating with the client secret in the body and repeating
    // the same redirect URI as the authorization request.
    OAuthClientRequest oAuthClientRequest =
        OAuthClientRequest.tokenLocation(getTokenEndpointURL())
            .setGrantType(GrantType.AUTHORIZATION_CODE)
            .setCode(authorizationCode)
            .setClientId("clientId1")
            .setClientSecret("clientSecret1")
            .setRedirectURI("http://fake/redirect")
            .buildBodyMessage();

    HttpPost postToken =
        new HttpPost(oAuthClientRequest.getLocationUri());
    postToken.setEntity(new StringEntity(oAuthClientRequest
        .getBody(),
        ContentType.APPLICATION_FORM_URLENCODED));

    response =
        getSecureClient(false).execute(postToken);

    assertThat(response.getStatusLine().getStatusCode(), is(200));

    tokenResponse =
        validateSuccessfulTokenResponseNoScopeNoRefresh(getContentAsMap(response));
    // The JSON map holds Object values, so the token is cast to String before use.
    accessToken = (String) tokenResponse.get("access_token");

    accessProtectedResource(accessToken);
  }

  @Test
  public void performImplicitGrantOAuth2DanceAndAccessProtectedResource()
      throws Exception {
    String accessToken;
    Map<String, List<String>> tokenResponse;

    // Implicit flow: response_type token makes the authorization endpoint return the access token
    // directly in the redirect, with no call to the token endpoint.
    OAuthClientRequest authorizationRequest =
        OAuthClientRequest
            .authorizationLocation(getAuthorizationEndpointUrl())
            .setResponseType("token")
            .setClientId("clientId1")
            .setRedirectURI("http://fake/redirect")
            .setParameter("username", "rousr")
            .setParameter("password", "ropwd+%")
            .buildBodyMessage();

    HttpPost postToken =
        new HttpPost(authorizationRequest.getLocationUri());
    postToken.setEntity(new StringEntity(authorizationRequest
        .getBody(),
        ContentType.APPLICATION_FORM_URLENCODED));

    HttpResponse response =
        getSecureClient(false).execute(postToken);
    assertThat(response.getStatusLine().getStatusCode(), is(302));

    // The helper must find an access_token parameter in the redirect, and it returns the decoded
    // parameters.
    tokenResponse =
        validateSuccessfulLoginResponse(response, "access_token");

    accessToken = tokenResponse.get("access_token").get(0);
    accessProtectedResource(accessToken);
  }

  @Test
  public void performResourceOwnerPasswordCredentialsGrantOAuth2DanceAndAccessProtectedResource()
      throws Exception {
    String accessToken;
    Map<String, Object> tokenResponse;

    // The password grant must be enabled for the client and saved before the token request, or the
    // request is rejected.
    client.getAuthorizedGrantTypes().add(Constants.RequestGrantType.PASSWORD);
    updateClientInOS();

    // The user credentials are form parameters, while the client authenticates separately through
    // the Basic header below.
    OAuthClientRequest oAuthClientRequest =
        OAuthClientRequest.tokenLocation(getTokenEndpointURL())
            .setGrantType(GrantType.PASSWORD)
            .setParameter("username", "rousr")
            .setParameter("password", "ropwd+%")
            .buildBodyMessage();

    HttpPost postToken =
        new HttpPost(oAuthClientRequest.getLocationUri());
    postToken.setEntity(new StringEntity(oAuthClientRequest
        .getBody(),
        ContentType.APPLICATION_FORM_URLENCODED));
    postToken.setHeader(HttpHeaders.Names.AUTHORIZATION,
        getValidBasicAuthHeaderValue("clientId1", "clpwd+%"));

    HttpResponse response =
        getSecureClient(false).execute(postToken);
    assertThat(response.getStatusLine().getStatusCode(), is(200));

    tokenResponse =
        validateSuccessfulTokenResponseNoScopeNoRefresh(getContentAsMap(response));

    accessToken = (String) tokenResponse.get("access_token");
    accessProtectedResource(accessToken);
  }

  @Test
  public void performClientCredentialsGrantOAuth2DanceAndAccessProtectedResource()
      throws Exception {
    String accessToken;
    Map<String, Object> tokenResponse;

    // Enables the client-credentials grant and saves the client, then requests a token with only
    // grant_type in the body.
    client.getAuthorizedGrantTypes().add(
        Constants.RequestGrantType.CLIENT_CREDENTIALS);
    updateClientInOS();

    OAuthClientRequest oAuthClientRequest =
        OAuthClientRequest.tokenLocation(getTokenEndpointURL())
            .setParameter("grant_type", "client_credentials")
            .buildBodyMessage();

    HttpPost postToken =
        new HttpPost(oAuthClientRequest.getLocationUri());
    postToken.setEntity(new StringEntity(oAuthClientRequest
        .getBody(),
        ContentType.APPLICATION_FORM_URLENCODED));
    // The Basic header is the only credential in this request; the token is issued to the client
    // itself.
    postToken.setHeader(HttpHeaders.Names.AUTHORIZATION,
        getValidBasicAuthHeaderValue("clientId1", "clpwd+%"));

    HttpResponse response =
        getSecureClient(false).execute(postToken);
    assertThat(response.getStatusLine().getStatusCode(), is(200));

    tokenResponse =
        validateSuccessfulTokenResponseNoScopeNoRefresh(getContentAsMap(response));

    accessToken = (String) tokenResponse.get("access_token");
    accessProtectedResource(accessToken);
  }


  /**
   * Shared success check for the flow tests. The token is appended to the URL without encoding, so
   * it must only contain URL-safe characters, as the random alphanumeric tokens here do.
   */
  @Override
  protected void accessProtectedResource(final String accessToken)
      throws Exception {
    HttpGet getProtectedResource =
        new HttpGet(getProtectedResourceURL(PROTECTED_RESOURCE_PATH)
            + "?access_token=" + accessToken);

    HttpResponse response =
        getSecureClient(false).execute(getProtectedResource);

    // Success means 200, no WWW-Authenticate challenge and the fixed body returned by the
    // protected flow.
    assertThat(response.getStatusLine().getStatusCode(), is(200));
    assertThat(response.getHeaders(HttpHeaders.Names.WWW_AUTHENTICATE),
        is(emptyArray()));
    assertThat(
        IOUtils.toString(response.getEntity().getContent()),
        is(equalTo("accessing::protected_resource")));
  }

  /*************** Helper methods **************************/

  private void doValidateCredentialsInvalidCredentials(
      final String responseType) throws Exception {
    // Posts valid authorization parameters with a wrong user password, for either the code or the
    // token response type.
    OAuthClientRequest authorizationRequest =
        OAuthClientRequest
            .authorizationLocation(getAuthorizationEndpointUrl())
            .setResponseType(responseType)
            .setClientId("clientId1")
            .setRedirectURI("http://fake/redirect")
            .setParameter("username", "rousr")
            .setParameter("password", "__BAD__")
            .buildBodyMessage();

    HttpPost httpPost =
        new HttpPost(authorizationRequest.getLocationUri());
    httpPost.setEntity(new StringEntity(authorizationRequest
        .getBody(),
        ContentType.APPLICATION_FORM_URLENCODED));

    HttpResponse response =
        getSecureClient(false).execute(httpPost);

    // The POST's 302 is returned as-is, and the error is delivered through the client's redirect
    // URI rather than a 401.
    assertThat(response.getStatusLine().getStatusCode(), is(302));

    String location =
        response.getHeaders(HttpHeaders.Names.LOCATION)[0].getValue();
    assertThat(location, is(not(nullValue())));

    // For the token response type the parameters are in the fragment, so this decoding must handle
    // both query and fragment.
    Map<String, List<String>> urlParameters =
        decodeParameters(location);

    assertThat(urlParameters.get("error").get(0),
        is(equalTo("access_denied")));

    // The redirect has an empty body; everything the client needs is in the Location URL.
    String responseBody =
        IOUtils.toString(response.getEntity().getContent());
    assertThat(responseBody, isEmptyString());
  }

}

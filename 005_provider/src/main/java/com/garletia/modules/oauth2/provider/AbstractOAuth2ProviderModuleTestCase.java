/*
 * Abstract base for functional tests of an OAuth2 provider running as a Mule application. It loads
 * the common configuration plus one file from each subclass. Before each test it wraps the
 * application's named object stores in client, token and authorization-code store objects, and
 * seeds a confidential client and an authorization code. Tests then build endpoint URLs from the
 * dynamic port, send requests through one shared commons-httpclient instance, and check redirects,
 * JSON token responses and protected-resource access with the assertion helpers. The seeded client
 * and code holder stay in fields, so tests can change them and write them back through the update
 * helpers.
 */
package com.garletia.modules.oauth2.provider;

import static org.apache.commons.lang3.StringUtils.substringAfterLast;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.both;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.emptyCollectionOf;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.hasKey;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.not;
import static org.hamcrest.Matchers.notNullValue;
import static org.hamcrest.Matchers.nullValue;
import static org.hamcrest.Matchers.startsWith;

import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.garletia.modules.oauth2.provider.api.AuthorizationRequest;
import com.garletia.modules.oauth2.provider.api.Constants;
import com.garletia.modules.oauth2.provider.api.ResourceOwnerAuthentication;
import com.garletia.modules.oauth2.provider.api.client.Client;
import com.garletia.modules.oauth2.provider.api.client.ClientStore;
import com.garletia.modules.oauth2.provider.api.client.ClientType;
import com.garletia.modules.oauth2.provider.api.client.ObjectStoreClientStore;
import com.garletia.modules.oauth2.provider.api.code.AuthorizationCodeStore;
import com.garletia.modules.oauth2.provider.api.code.AuthorizationCodeStoreHolder;
import com.garletia.modules.oauth2.provider.api.code.ObjectStoreAuthorizationCode;
import com.garletia.modules.oauth2.provider.api.exception.OAuth2Exception;
import com.garletia.modules.oauth2.provider.api.token.AccessTokenStoreHolder;
import com.garletia.modules.oauth2.provider.api.token.ObjectStoreAccessAndRefreshTokenStore;
import com.garletia.modules.oauth2.provider.api.token.Token;
import com.garletia.modules.oauth2.provider.api.token.TokenStore;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import net.smartam.leeloo.client.request.OAuthClientRequest;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.hamcrest.core.Is;
import org.junit.Rule;
import org.mule.functional.junit4.MuleArtifactFunctionalTestCase;
import org.mule.runtime.api.artifact.Registry;
import org.mule.runtime.api.store.ObjectStore;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.api.security.DefaultMuleCredentials;
import org.mule.runtime.core.api.util.Base64;
import org.mule.runtime.core.api.util.IOUtils;
import org.mule.runtime.http.api.HttpHeaders;
import org.mule.tck.junit4.AbstractMuleContextTestCase;
import org.mule.tck.junit4.rule.DynamicPort;
import org.mule.tck.junit4.rule.SystemProperty;

/**
 * Subclasses supply only the second configuration file through doGetConfigFile. The setup here
 * works only if the loaded configuration defines the four object stores named below.
 */
public abstract class AbstractOAuth2ProviderModuleTestCase extends MuleArtifactFunctionalTestCase {

    protected static final String TEST_CLIENT_OPTIONAL_PRINCIPAL = "clusr";
    public static final String TEST_REDIRECT_URI = "http://fake/redirect";
    protected static final String TEST_AUTHORIZATION_CODE = "__valid__";
    protected static final String TEST_RESOURCE_OWNER_USERNAME = "rousr";
    /**
     * Contains '+' and '%', which form-url encoding rewrites as %2B and %25, so the value only
     * arrives intact when the sender encodes it.
     */
    protected static final String TEST_RESOURCE_OWNER_PASSWORD = "ropwd+%";
    protected static final String TEST_CLIENT_ID = "clientId1";
    protected static final String TEST_CLIENT_SECRET = "clientSecret1";
    protected static final String TEST_CLIENT_PASSWORD = "clpwd+%";
    protected static final String TEST_SCOPE = "test_scope";
    protected static final String PROTECTED_RESOURCE_CONTENT = "accessing::protected_resource";
    protected static final String PROTECTED_RESOURCE_PATH = "/protected";
    protected static final String USER_SCOPE = "USER";
    protected static final String ADMIN_SCOPE = "ADMIN";

    /**
     * These names must match object stores in the loaded configuration; doSetUp looks each one up
     * in the registry and calls get() on the result, so an absent store stops the setup.
     */
    private static final String DEFAULT_CLIENT_OBJECT_STORE_NAME = "clientObjectStore";
    private static final String DEFAULT_ACCESS_TOKEN_OBJECT_STORE_NAME = "tokenObjectStore";
    private static final String DEFAULT_REFRESH_TOKEN_OBJECT_STORE_NAME = "refreshTokenObjectStore";
    private static final String DEFAULT_AUTHORIZATION_OBJECT_STORE = "authorizationCodeObjectStore";

    /**
     * Picks a free port for the test and publishes it as the system property "port"; buildURL
     * targets that port.
     */
    @Rule
    public DynamicPort port = new DynamicPort("port");

    /**
     * Sets munit.disable.initial.state.manager to "true" for the duration of each test.
     */
    @Rule
    public SystemProperty mUnitDisableInitialStateManagerProperty = new SystemProperty("munit.disable.initial.state.manager", "true");

    /**
     * Used only in doSetUp, to find the object stores by name.
     */
    @Inject
    protected Registry registry;
    /**
     * New wrappers are created in every doSetUp, but they point at the object stores looked up
     * from the registry, so data written through them lands in those stores.
     */
    protected ClientStore clientStore;
    protected AuthorizationCodeStore authorizationCodeStore;
    protected TokenStore tokenStore;
    protected HttpClient httpClient;
    /**
     * Holds the client last registered by setupClient; tests change it and call updateClientInOS
     * to write the change back.
     */
    protected Client client;
    protected AuthorizationCodeStoreHolder authorizationCodeStoreHolder;

    /**
     * Overridable scheme used by buildURL; a subclass returning "https" changes every endpoint URL
     * at once.
     */
    protected String getProtocol() {
        return "http";
    }

    protected String getCommonConfigFile() { return "common-config.xml"; }

    protected abstract String doGetConfigFile();

    /**
     * Common file first, then the subclass file.
     */
    protected String[] getConfigFiles() {
        return new String[]{getCommonConfigFile(), doGetConfigFile()};
    }

    @Override
    protected void doSetUp() throws Exception {
        // Runs first so the framework's own setup completes before the registry is used below.
        super.doSetUp();

        httpClient = new HttpClient();
        clientStore = new ObjectStoreClientStore();
        ((ObjectStoreClientStore)clientStore).setObjectStore((ObjectStore)registry.lookupByName(DEFAULT_CLIENT_OBJECT_STORE_NAME).get());
        tokenStore = new ObjectStoreAccessAndRefreshTokenStore();
        ((ObjectStoreAccessAndRefreshTokenStore)tokenStore).setAccessTokenObjectStore((ObjectStore)registry.lookupByName(DEFAULT_ACCESS_TOKEN_OBJECT_STORE_NAME).get());
        ((ObjectStoreAccessAndRefreshTokenStore)tokenStore).setRefreshTokenObjectStore((ObjectStore)registry.lookupByName(DEFAULT_REFRESH_TOKEN_OBJECT_STORE_NAME).get());
        authorizationCodeStore = new ObjectStoreAuthorizationCode();
        ((ObjectStoreAuthorizationCode)authorizationCodeStore).setObjectStore((ObjectStore)registry.lookupByName(DEFAULT_AUTHORIZATION_OBJECT_STORE).get());

        // Seeding runs only after all three store wrappers exist, since both steps write through
        // them; subclasses can override either initializer to seed different data.
        initializeClientObjectStore();
        initializeAuthorizationCodeObjectStore();
    }

    protected void initializeClientObjectStore() throws OAuth2Exception {
        setupClient(TEST_CLIENT_ID, TEST_CLIENT_OPTIONAL_PRINCIPAL);
    }

    /**
     * Builds a confidential client with TEST_CLIENT_SECRET, the authorization-code grant and the
     * one redirect URI TEST_REDIRECT_URI, and stores it. The new client replaces the client field,
     * and the last three constructor arguments are passed as null.
     */
    protected void setupClient(final String id, final String principal) throws OAuth2Exception {
        client = new Client(id, TEST_CLIENT_SECRET, ClientType.CONFIDENTIAL, null, null, null);

        client.getAuthorizedGrantTypes().add(Constants.RequestGrantType.AUTHORIZATION_CODE);
        client.getRedirectUris().add(TEST_REDIRECT_URI);
        client.setPrincipal(principal);

        clientStore.addClient(client, false);
    }

    /**
     * Reads the whole body as JSON into a map; Gson turns JSON numbers into Double, so
     * "expires_in": 3600 comes back as 3600.0.
     */
    protected Map<String, Object> getContentAsMap(HttpResponse response) throws IOException {
        return new Gson().<Map<String, Object>>fromJson(IOUtils.toString(response.getEntity().getContent()), new TypeToken<Map<String, Object>>(){}.getType());
    }

    /**
     * Same parsing for a commons-httpclient method, which must already have been executed so its
     * body is available.
     */
    protected Map<String, Object> getContentAsMap(HttpMethod method) throws IOException {
        return new Gson().<Map<String, Object>>fromJson(method.getResponseBodyAsString(), new TypeToken<Map<String, Object>>(){}.getType());
    }

    protected void initializeAuthorizationCodeObjectStore() throws OAuth2Exception {
        createTestAuthorizationCode();
    }

    /**
     * Stores code TEST_AUTHORIZATION_CODE bound to TEST_CLIENT_ID, response type code,
     * TEST_REDIRECT_URI and the test resource owner's credentials. The holder is kept in a field
     * so updateAuthorizationCodeInOS can write later changes back.
     */
    protected void createTestAuthorizationCode() throws OAuth2Exception {
        AuthorizationRequest authorizationRequest = new AuthorizationRequest(TEST_CLIENT_ID, Constants.ResponseType.CODE, TEST_REDIRECT_URI, getResourceOwnerAuthentication());
        authorizationCodeStoreHolder = new AuthorizationCodeStoreHolder(TEST_AUTHORIZATION_CODE, authorizationRequest);
        authorizationCodeStore.store(authorizationCodeStoreHolder);
    }

    /**
     * Writes the kept holder again, so changes a test made to it after seeding reach the store; it
     * relies on createTestAuthorizationCode having set the holder.
     */
    protected void updateAuthorizationCodeInOS() {
        authorizationCodeStore.store(authorizationCodeStoreHolder);
    }

    /**
     * Builds credentials from the test username and password; both the seeded code and tokens
     * added by addAccessTokenToStore are tied to this resource owner.
     */
    private ResourceOwnerAuthentication getResourceOwnerAuthentication() {
        return new ResourceOwnerAuthentication.Builder().withCredentials(new DefaultMuleCredentials(TEST_RESOURCE_OWNER_USERNAME, TEST_RESOURCE_OWNER_PASSWORD.toCharArray())).build();
    }

    protected AccessTokenStoreHolder addAccessTokenToStore(final String accessToken) throws OAuth2Exception {
        return addAccessTokenToStore(accessToken, null);
    }

    /**
     * Stores a token for TEST_CLIENT_ID that expires five seconds after it is built, so tests must
     * use it within that window. The refresh token is optional: the one-argument overload passes
     * null. The holder is returned so a test can change it and rewrite it with
     * updateAccessTokenHolderInOS.
     */
    protected AccessTokenStoreHolder addAccessTokenToStore(final String accessToken, final String refreshToken) throws OAuth2Exception {
        final Token token = new Token.Builder(TEST_CLIENT_ID, accessToken)
                .withRefreshToken(refreshToken)
                .withExpirationInterval(5, TimeUnit.SECONDS).build();
        AuthorizationRequest authorizationRequest = new AuthorizationRequest(TEST_CLIENT_ID, Constants.ResponseType.CODE, TEST_REDIRECT_URI, getResourceOwnerAuthentication());
        AccessTokenStoreHolder accessTokenStoreHolder = new AccessTokenStoreHolder(token, authorizationRequest, null);

        tokenStore.store(accessTokenStoreHolder);

        return accessTokenStoreHolder;
    }

    protected void updateAccessTokenHolderInOS(AccessTokenStoreHolder accessTokenStoreHolder) {
        tokenStore.store(accessTokenStoreHolder);
    }

    /**
     * Returns the static context kept by AbstractMuleContextTestCase, not an object looked up in
     * the registry.
     */
    protected MuleContext getMuleContextOfTestedApplication() {
        return AbstractMuleContextTestCase.muleContext;
    }

    /**
     * Matches the literal text value="..." so only values rendered in double quotes without
     * escaping are found.
     */
    protected void assertHasFormFieldContaining(final String htmlBody, final String value) {
        assertThat("form value not found", htmlBody, containsString("value=\"" + value + "\""));
    }

    protected String getAuthorizationEndpointUrl() {
        return buildURL("/authorize");
    }

    protected String getTokenEndpointURL() {
        return buildURL("/token");
    }

    protected String getProtectedResourceURL(final String path) {
        return buildURL(path);
    }

    protected String buildURL(final String path) {
        return getProtocol() + "://localhost:" + port.getNumber() + path;
    }

    /**
     * Runs the method on the shared client and puts the response body into the failure message, so
     * a wrong status shows what the server answered.
     */
    protected void executeHttpMethodExpectingStatus(final HttpMethod method, final int expectedStatusCode) throws IOException {
        httpClient.executeMethod(method);

        assertThat(
                "Expected another status code for response: " + method.getResponseBodyAsString(),
                method.getStatusCode(),
                equalTo(expectedStatusCode));
    }

    /**
     * Reads index 0 without a check, so the response must carry at least one header with that
     * name.
     */
    protected String getHeader(final HttpResponse response, String headerKey) {
        return response.getHeaders(headerKey)[0].getValue();
    }

    /**
     * Both overloads take the Location header and delegate to the string version, so the header
     * must be present.
     */
    protected Map<String, List<String>> validateSuccessfulLoginResponse(final HttpMethod method, final String grantType) throws UnsupportedEncodingException, URISyntaxException {
        return validateSuccessfulLoginResponse(method.getResponseHeader("Location").getValue(), grantType);
    }

    protected Map<String, List<String>> validateSuccessfulLoginResponse(final HttpResponse response, final String grantType) throws UnsupportedEncodingException, URISyntaxException {
        return validateSuccessfulLoginResponse(getHeader(response, "Location"), grantType);
    }

    protected Map<String, List<String>> validateSuccessfulLoginResponse(final String location, final String grantType) throws UnsupportedEncodingException, URISyntaxException {
        assertThat(location, startsWith(TEST_REDIRECT_URI));

        final URI locationUri = new URI(location);
        if ("code".equals(grantType)) {
            assertThat("code grant type location has query: " + locationUri, locationUri.getQuery(), notNullValue());
        }
        else if ("access_token".equals(grantType)) {
            assertThat("token grant type location has no query: " + locationUri, locationUri.getQuery(), nullValue());
            assertThat("token grant type location has fragment: " + locationUri, locationUri.getFragment(), notNullValue());
        }

        // decodeParameters reads the query if there is one, else the fragment, so both redirect
        // styles decode with one call.
        final Map<String,List<String>> urlParameters = decodeParameters(location);

        final List<String> grant = urlParameters.get(grantType);
        assertThat("Grant type " + grantType + " found in location: " + location , grant, both(not(emptyCollectionOf(String.class))).and(notNullValue()) );

        return urlParameters;
    }

    protected Map<String, Object> validateSuccessfulTokenResponseNoScopeNoRefresh(final Map<String, Object> body) throws IOException {
        return validateSuccessfulTokenResponseNoRefresh(body, null);
    }

    protected Map<String, Object> validateSuccessfulTokenResponseNoRefresh(final Map<String, Object> body, final String expectedScope) throws IOException {
        return validateSuccessfulTokenResponse(body, expectedScope, false);
    }

    protected Map<String, Object> validateSuccessfulTokenResponseNoScope(final Map<String, Object> body, final boolean hasRefreshToken) throws IOException {
        return validateSuccessfulTokenResponse(body, null, hasRefreshToken);
    }

    /**
     * Checks key presence only, not values. access_token, token_type and expires_in must exist,
     * and scope must be absent when expectedScope is null and present otherwise. refresh_token
     * must be present exactly when hasRefreshToken is true. The same map is returned so callers
     * can read from it.
     */
    protected Map<String, Object> validateSuccessfulTokenResponse(final Map<String, Object> body, final String expectedScope, final boolean hasRefreshToken) throws IOException {
        final Map<String, Object> response = body;

        assertThat(response, hasKey("access_token"));
        assertThat(response, hasKey("token_type"));
        assertThat(response, hasKey("expires_in"));
        if (expectedScope == null) {
            assertThat(response, not(hasKey("scope")));
        } else {
            assertThat(response, hasKey("scope"));
        }
        assertThat(hasRefreshToken, equalTo(response.containsKey("refresh_token")));

        return response;
    }

    /**
     * URL-encodes username and password in UTF-8, joins them with ':' and Base64-encodes the
     * platform-default bytes. For example, TEST_CLIENT_PASSWORD is sent as "clpwd%2B%25" inside
     * the encoded value.
     */
    protected String getValidBasicAuthHeaderValue(final String username, final String password) throws IOException {
        return "Basic " + Base64.encodeBytes((URLEncoder.encode(username, "UTF-8") + ":" + URLEncoder.encode(password, "UTF-8")).getBytes());
    }

    protected PostMethod postOAuthClientRequestExpectingStatus(final OAuthClientRequest request, final int expectedStatus) throws IOException {
        PostMethod postMethod = getPostOAuthClientRequest(request);

        executeHttpMethodExpectingStatus(postMethod, expectedStatus);

        return postMethod;
    }

    /**
     * Sends the request body as form-urlencoded text in the platform default charset and copies
     * every header the request carries; it only builds the method and does not execute it.
     */
    protected PostMethod getPostOAuthClientRequest(final OAuthClientRequest request) throws UnsupportedEncodingException {
        PostMethod postMethod = new PostMethod(request.getLocationUri());

        postMethod.setRequestEntity(new StringRequestEntity(request.getBody(), HttpHeaders.Values.APPLICATION_X_WWW_FORM_URLENCODED.toRfcString(), Charset.defaultCharset().toString()));

        if (MapUtils.isNotEmpty(request.getHeaders())) {
            for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                postMethod.setRequestHeader(header.getKey(), header.getValue());
            }
        }

        return postMethod;
    }

    /**
     * Unlike the POST variant, no body is sent, so parameters must already be in the request's
     * location URI; headers are copied and the method is executed.
     */
    protected GetMethod getOAuthClientRequestExpectingStatus(final OAuthClientRequest request, final int expectedStatus) throws IOException {
        GetMethod getMethod = new GetMethod(request.getLocationUri());

        if (MapUtils.isNotEmpty(request.getHeaders())) {
            for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                getMethod.setRequestHeader(header.getKey(), header.getValue());
            }
        }

        executeHttpMethodExpectingStatus(getMethod, expectedStatus);

        return getMethod;
    }

    protected static Map<String, List<String>> decodeParameters(final String urlOrEncodedParameters) throws UnsupportedEncodingException {
        // decodes the query, else the fragment, else the whole string into a multi-valued map
        String encodedParams = urlOrEncodedParameters;
        if(StringUtils.contains(urlOrEncodedParameters, "?"))
        {
            encodedParams = substringAfterLast(encodedParams, "?");
        }
        else if(StringUtils.contains(urlOrEncodedParameters,"#"))
        {
            encodedParams = substringAfterLast(encodedParams,"#");
        }

        final Map<String,List<String>> params = new HashMap<String, List<String>>();
        // Each pair splits on '=' and both sides are URL-decoded. A missing value becomes "", and
        // repeated keys collect their values in order: "a=1&a=2&b" gives {a=[1, 2], b=[""]}.
        for(final String param : encodedParams.split("&"))
        {
            final String[] pair = param.split("=");
            final String key = URLDecoder.decode(pair[0], "UTF-8");
            String value = "";
            if (pair.length > 1)
            {
                value = URLDecoder.decode(pair[1], "UTF-8");
            }
            List<String> values = params.get(key);
            if (values == null) {
                values = new ArrayList<String>();
                params.put(key, values);
            }
            values.add(value);
        }

        return params;
    }

    /**
     * The first Content-Type header must equal "application/json" exactly, so a value with a
     * charset suffix fails. The bodies are then compared as parsed JSON.
     */
    protected static void assertEqualJsonObj(String expected, HttpResponse response) throws Exception {
        assertThat(response.getHeaders("Content-Type")[0].getValue(), equalTo("application/json"));
        compareJsonStrings(expected,IOUtils.toString(response.getEntity().getContent()) );
    }

    protected static void assertEqualJsonObj(String expected, PostMethod postMethod) throws Exception {
        assertThat(postMethod.getResponseHeaders("Content-Type")[0].getValue(), Is.is(equalTo("application/json")));

        String actualJsonString = postMethod.getResponseBodyAsString();
        compareJsonStrings(expected, actualJsonString);
    }

    /**
     * Comparing parsed trees ignores whitespace and key order, so {"a":1,"b":2} equals
     * {"b":2,"a":1}.
     */
    private static void compareJsonStrings(String expected, String actual) {
        JsonParser parser = new JsonParser();
        JsonElement expectedObj = parser.parse(expected);
        JsonElement actualObj = parser.parse(actual);

        assertThat(actualObj, Is.is(equalTo(expectedObj)));
    }

    /**
     * Writes the current client object back to the store after a test changes it.
     */
    protected void updateClientInOS() {
        clientStore.addClient(client, false);
    }

    protected void accessProtectedResource(final String accessToken) throws Exception {
        accessProtectedResource(accessToken, PROTECTED_RESOURCE_PATH);
    }

    /**
     * Passes the token as the access_token query parameter and expects status 200, no
     * WWW-Authenticate header and exactly PROTECTED_RESOURCE_CONTENT as the body.
     */
    protected void accessProtectedResource(final String accessToken, final String protectedResourceEndpoint) throws Exception {
        final GetMethod getProtectedResource = new GetMethod(getProtectedResourceURL(protectedResourceEndpoint) + "?access_token=" + accessToken);
        executeHttpMethodExpectingStatus(getProtectedResource, HttpStatus.SC_OK);

        assertThat(getProtectedResource.getResponseHeader("WWW-Authenticate"), is(nullValue()));
        assertThat(getProtectedResource.getResponseBodyAsString(), is(equalTo(PROTECTED_RESOURCE_CONTENT)));
    }
}

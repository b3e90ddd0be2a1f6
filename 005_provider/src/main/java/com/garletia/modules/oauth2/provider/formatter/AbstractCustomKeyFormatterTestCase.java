/*
 * Runs OAuth2 token-grant tests and client create/delete tests against a provider whose client
 * store keys its entries through a key formatter that each subclass supplies. A subclass returns a
 * formatter and the registry key it is published under. The startup registry maps that key to the
 * formatter, and CustomKeyConfigurationBuilder seeds a private object store before the app starts.
 * Before each test, the shared client store is switched to that private store and formatter, and
 * the test client is saved with four grant types. The grant tests post token requests and check
 * the responses, while the client tests run flows and then inspect the raw store.
 */
package com.garletia.modules.oauth2.provider.formatter;

import com.garletia.modules.oauth2.provider.AbstractOAuth2ProviderModuleTestCase;
import com.garletia.modules.oauth2.provider.api.Constants;
import com.garletia.modules.oauth2.provider.api.client.Client;
import com.garletia.modules.oauth2.provider.api.client.KeyFormatter;
import com.garletia.modules.oauth2.provider.api.client.ObjectStoreClientStore;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import net.smartam.leeloo.client.request.OAuthClientRequest;
import net.smartam.leeloo.common.message.types.GrantType;

import org.apache.commons.httpclient.methods.PostMethod;
import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.mule.runtime.api.store.ObjectStore;
import org.mule.runtime.api.store.ObjectStoreException;
import org.mule.runtime.api.store.ObjectStoreManager;
import org.mule.runtime.core.api.config.ConfigurationBuilder;
import org.mule.runtime.http.api.HttpConstants;

public abstract class AbstractCustomKeyFormatterTestCase
                                                       extends AbstractOAuth2ProviderModuleTestCase {

  /**
   * Store name shared by the builder, which creates the store, and initializeStores, which looks
   * it up, so both must name the same store.
   */
  private static final String PRIVATE_CLIENT_STORE_OBJECT_STORE = "clientsPrivateObjectStore";
  /**
   * Client id and secret that the createClient flow test expects to find in the store afterwards.
   */
  private static final String CLIENT_ID = "TheClientId";
  private static final String CLIENT_SECRET = "TheSecret";
  private static final String CREATE_CLIENT_FLOW = "createClient";
  private static final String DELETE_CLIENT_FLOW = "deleteClient";

  @Inject
  private ObjectStoreManager objectStoreManager;
  private ObjectStore privateClientObjectStore;

  @Override
  protected String doGetConfigFile() {
    return "oauth2-custom-key-formatter-config.xml";
  }

  /**
   * Publishes the subclass formatter under its registry key, so the configuration can resolve the
   * formatter by that key.
   */
  protected Map<String, Object> getStartUpRegistryObjects() {
    Map<String, Object> registryObjects = new HashMap<>();
    registryObjects.put(formatterRegistryKey(), formatter());

    return registryObjects;
  }


  @Override
  protected void addBuilders(List<ConfigurationBuilder> builders) {
    super.addBuilders(builders);
    // Passes the same store name and formatter key to the builder, which seeds the store during
    // startup.
    builders
        .add(new CustomKeyConfigurationBuilder(PRIVATE_CLIENT_STORE_OBJECT_STORE, formatterRegistryKey()));
  }

  @Before
  public void initializeStores() {
    // The store, then the formatter, are set on the client store before it is initialised and the
    // client is saved, so both of those steps go through the private store and the custom key.
    this.privateClientObjectStore = objectStoreManager.getObjectStore(PRIVATE_CLIENT_STORE_OBJECT_STORE);
    ((ObjectStoreClientStore) clientStore).setObjectStore(privateClientObjectStore);
    ((ObjectStoreClientStore) clientStore).setKeyFormatter(formatter());
    initializeClientObjectStore();

    // Grants all four grant types that the token tests use; updateClientInOS then saves the
    // changed client again so the provider sees them.
    client.getAuthorizedGrantTypes().add(Constants.RequestGrantType.AUTHORIZATION_CODE);
    client.getAuthorizedGrantTypes().add(Constants.RequestGrantType.CLIENT_CREDENTIALS);
    client.getAuthorizedGrantTypes().add(Constants.RequestGrantType.PASSWORD);
    client.getAuthorizedGrantTypes().add(Constants.RequestGrantType.REFRESH_TOKEN);
    updateClientInOS();
  }

  protected abstract String formatterRegistryKey();

  protected abstract KeyFormatter formatter();

  @Test
  public void authorizationCode() throws Exception {
    // Uses a fixed code and redirect URI and sends the client credentials as body parameters
    // rather than Basic auth.
    OAuthClientRequest oAuthClientRequest =
        OAuthClientRequest.tokenLocation(getTokenEndpointURL()).setGrantType(GrantType.AUTHORIZATION_CODE)
            .setCode("__valid__")
            .setClientId(client.getClientId()).setClientSecret(client.getSecret())
            .setRedirectURI("http://fake/redirect").buildBodyMessage();

    PostMethod postToken =
        postOAuthClientRequestExpectingStatus(oAuthClientRequest, HttpConstants.HttpStatus.OK.getStatusCode());
    validateSuccessfulTokenResponseNoScope(getContentAsMap(postToken), true);
  }

  @Test
  public void clientCredentials() throws Exception {

    OAuthClientRequest oAuthClientRequest =
        OAuthClientRequest.tokenLocation(getTokenEndpointURL()).setParameter("grant_type", "client_credentials")
            .buildBodyMessage();
    oAuthClientRequest.setHeaders(
                                  Collections.singletonMap("Authorization",
                                                           getValidBasicAuthHeaderValue(client.getClientId(),
                                                                                        client.getSecret())));

    PostMethod postToken = postOAuthClientRequestExpectingStatus(oAuthClientRequest, 200);
    validateSuccessfulTokenResponseNoScope(getContentAsMap(postToken), true);
  }

  @Test
  public void password() throws Exception {
    // The password contains '+' and '%', which must survive form encoding for the resource-owner
    // check to pass.
    OAuthClientRequest oAuthClientRequest =
        OAuthClientRequest.tokenLocation(getTokenEndpointURL()).setGrantType(GrantType.PASSWORD)
            .setParameter("username", "rousr")
            .setParameter("password", "ropwd+%").buildBodyMessage();
    oAuthClientRequest.setHeaders(
                                  Collections.singletonMap("Authorization",
                                                           getValidBasicAuthHeaderValue(client.getClientId(),
                                                                                        client.getSecret())));

    PostMethod postToken =
        postOAuthClientRequestExpectingStatus(oAuthClientRequest, HttpConstants.HttpStatus.OK.getStatusCode());
    validateSuccessfulTokenResponseNoScope(getContentAsMap(postToken), true);
  }

  @Test
  public void refreshToken() throws Exception {
    // Gets a first token with client credentials, because the refresh token for the second request
    // comes from that response.
    OAuthClientRequest oAuthClientRequest =
        OAuthClientRequest.tokenLocation(getTokenEndpointURL()).setParameter("grant_type", "client_credentials")
            .buildBodyMessage();
    oAuthClientRequest.setHeaders(
                                  Collections.singletonMap("Authorization",
                                                           getValidBasicAuthHeaderValue(client.getClientId(),
                                                                                        client.getSecret())));

    PostMethod postToken = postOAuthClientRequestExpectingStatus(oAuthClientRequest, 200);
    Map<String, Object> parameters = validateSuccessfulTokenResponseNoScope(getContentAsMap(postToken), true);

    // A missing refresh_token yields null here, and the refresh request below then fails its
    // expected 200 status.
    String refreshToken = (String) parameters.get("refresh_token");

    OAuthClientRequest refreshRequest =
        OAuthClientRequest.tokenLocation(getTokenEndpointURL()).setGrantType(GrantType.REFRESH_TOKEN)
            .setRefreshToken(refreshToken).buildBodyMessage();
    refreshRequest.setHeaders(
                              Collections.singletonMap("Authorization",
                                                       getValidBasicAuthHeaderValue(client.getClientId(),
                                                                                    client.getSecret())));

    PostMethod refreshPostToken =
        postOAuthClientRequestExpectingStatus(refreshRequest, HttpConstants.HttpStatus.OK.getStatusCode());
    validateSuccessfulTokenResponseNoScope(getContentAsMap(refreshPostToken), true);

  }

  @Test
  public void clientAdded() throws Exception {
    flowRunner(CREATE_CLIENT_FLOW).run();
    assertClientInStore(CLIENT_ID, CLIENT_SECRET);
  }

  @Test
  public void clientRemoved() throws Exception {
    flowRunner(CREATE_CLIENT_FLOW).run();
    flowRunner(DELETE_CLIENT_FLOW).run();
    assertClientAbsent(CLIENT_ID);
  }

  /**
   * Looks the client up twice: once through the client store API, and once in the raw store under
   * the key the formatter builds. With ConcatKeyFormatter the key is "TheClientId:TheSecret", and
   * with ReversedKeyFormatter it is "dItneilCehT", so this shows the formatter chose the storage
   * key.
   */
  private void assertClientInStore(String clientId, String clientSecret) throws ObjectStoreException {
    Client retrievedClient = clientStore.getClientById(clientId, clientSecret);
    MatcherAssert.assertThat(retrievedClient.getClientId(), Matchers.is(clientId));
    retrievedClient = (Client) privateClientObjectStore.retrieve(formatter().format(clientId, clientSecret));
    MatcherAssert.assertThat(retrievedClient.getClientId(), Matchers.is(clientId));
  }

  private void assertClientAbsent(String expectedId) throws Exception {
    // Scans every stored value instead of looking up a key, so the check does not depend on the
    // formatter; an empty store passes.
    Map<String, Client> clients = privateClientObjectStore.retrieveAll();
    for (Map.Entry<String, Client> entry : clients.entrySet()) {
      if (entry.getValue().getClientId().equals(expectedId)) {
        Assert.fail(String.format("%s was present in the store", expectedId));
      }
    }
  }

}

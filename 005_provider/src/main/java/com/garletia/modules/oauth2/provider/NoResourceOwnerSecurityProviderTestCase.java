/*
 * Checks that a provider configured without a Resource Owner Security Provider accepts only the
 * grant-type setting that holds CLIENT_CREDENTIALS alone. The expected outcome for every other
 * setting is an InitialisationException. JUnit's Parameterized runner builds one instance per row
 * of data(), passing a label, a SystemProperty rule for authorizedGrantTypes and a failure flag.
 * The constructor turns that flag into an expectation on the ExpectedException rule. The single
 * test then asks for a client-credentials token and expects a 200.
 */
package com.garletia.modules.oauth2.provider;

import com.garletia.modules.oauth2.provider.api.Constants;

import io.qameta.allure.Description;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import net.smartam.leeloo.client.request.OAuthClientRequest;

import org.apache.commons.httpclient.methods.PostMethod;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExpectedException;
import org.junit.runners.Parameterized;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.tck.junit4.rule.SystemProperty;
import org.mule.test.runner.RunnerDelegateTo;

@RunnerDelegateTo(Parameterized.class)
public class NoResourceOwnerSecurityProviderTestCase extends AbstractOAuth2ProviderModuleTestCase {

  private static final String AUTHORIZED_GRANT_TYPES = "authorizedGrantTypes";

  /**
   * The field initialiser runs before the constructor body, so the constructor can add an
   * expectation here. Rows that add none fail on any exception.
   */
  @Rule
  public ExpectedException expectedException = ExpectedException.none();
  private String name;
  @Rule
  public SystemProperty authorizedGrantTypes;

  // Only ONLY_CLIENT_CREDENTIALS should work
  @Parameterized.Parameters
  public static Collection<Object[]> data() {
    // Each row is label, property value, shouldFail. The empty value fails, and so does the mixed
    // value that lists CLIENT_CREDENTIALS with another type, so CLIENT_CREDENTIALS must be the
    // only entry.
    return Arrays.asList(new Object[][] {

        {"NO_AUTHORIZED_GRANT_TYPES", new SystemProperty(AUTHORIZED_GRANT_TYPES, ""), true},
        {"ONLY_CLIENT_CREDENTIALS", new SystemProperty(AUTHORIZED_GRANT_TYPES, "CLIENT_CREDENTIALS"), false},
        {"ONLY_RO_GRANT_TYPE", new SystemProperty(AUTHORIZED_GRANT_TYPES, "RESOURCE_OWNER_PASSWORD_CREDENTIALS"), true},
        {"MORE_THAN_ONE_WITH_CLIENT_CREDENTIALS",
            new SystemProperty(AUTHORIZED_GRANT_TYPES, "RESOURCE_OWNER_PASSWORD_CREDENTIALS, CLIENT_CREDENTIALS"), true},
        {"MORE_THAN_ONE_NO_CLIENT_CREDENTIALS",
            new SystemProperty(AUTHORIZED_GRANT_TYPES, "RESOURCE_OWNER_PASSWORD_CREDENTIALS, AUTHORIZATION_CODE"), true}});
  }

  public NoResourceOwnerSecurityProviderTestCase(String name, SystemProperty authorizedGrantTypes, boolean shouldFail) {
    this.name = name;
    this.authorizedGrantTypes = authorizedGrantTypes;
    // expectMessage matches by substring, so the thrown message must contain this exact text for
    // failing rows to pass.
    if (shouldFail) {
      expectedException.expect(InitialisationException.class);
      expectedException.expectMessage("A Resource Owner Security Provided should be configured");
    }
  }

  @Override
  protected String doGetConfigFile() {
    return "no-ro-security-provider-config.xml";
  }

  @Test
  @Description("There is no need for configuring a Resource Owner Security Provider if onle CLIENT_CREDENTILS grant type is supported.")
  public void noROSecurityProviderWorksIfOnlyClientCredentials() throws Exception {
    // Every row runs the same body. The only difference between rows is the expectation set up in
    // the constructor.
    check();
  }

  private void check() throws Exception {
    // Add the CLIENT_CREDENTIALS grant type to the OS and ask for a new token.
    client.getAuthorizedGrantTypes().add(Constants.RequestGrantType.CLIENT_CREDENTIALS);
    updateClientInOS();

    // client_credentials goes in the form body. The client identifies itself only through the
    // Authorization header added below.
    OAuthClientRequest oAuthClientRequest = OAuthClientRequest.tokenLocation(getTokenEndpointURL())
        .setParameter("grant_type", "client_credentials").buildBodyMessage();

    // Authenticate using basic authentication with the client id and secret.
    oAuthClientRequest
        .setHeaders(Collections.singletonMap("Authorization", getValidBasicAuthHeaderValue("clientId1", "clpwd+%")));

    // Requires a 200, then checks the token response has no scope and no refresh token, since
    // neither was requested.
    PostMethod postToken = postOAuthClientRequestExpectingStatus(oAuthClientRequest, 200);
    validateSuccessfulTokenResponseNoScopeNoRefresh(getContentAsMap(postToken));
  }


}

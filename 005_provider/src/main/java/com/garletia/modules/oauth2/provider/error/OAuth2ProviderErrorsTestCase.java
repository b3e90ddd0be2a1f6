package com.garletia.modules.oauth2.provider.error;

import com.garletia.modules.oauth2.provider.AbstractOAuth2ProviderModuleTestCase;
import com.garletia.modules.oauth2.provider.api.Constants;

import io.qameta.allure.Description;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.RandomStringUtils;
import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExpectedException;
import org.mule.runtime.api.event.Event;

/**
 * Each flow is expected to leave the error type name as a String payload, which the tests compare
 * directly instead of catching an exception.
 */
public class OAuth2ProviderErrorsTestCase extends AbstractOAuth2ProviderModuleTestCase
{

    /**
     * none() expects no exception; only createClientWrongGrantType sets an expectation, so every
     * other test fails on any thrown error.
     */
    @Rule
    public ExpectedException expectedException = ExpectedException.none();

    /**
     * Adds nothing to the base setup.
     */
    @Override
    protected void doSetUp() throws Exception
    {
        super.doSetUp();
    }

    /**
     * Specifies the mule config xml with the flows that are going to be executed in the tests.
     */
    @Override
    protected String doGetConfigFile()
    {
        return "provider-errors-config.xml";
    }



    @Description("Try to revoke a token that does not exist and see that the correct error is raised")
    @Test
    public void revokeMissingToken() throws Exception
    {
        //Run the flow that revokes the token
        Event event = flowRunner("revokeMissingToken").withPayload("MISSING_TOKEN").run();
        //Assert expected error type
        MatcherAssert.assertThat((String) event.getMessage().getPayload().getValue(), Matchers.is(Matchers.equalTo("INVALID_TOKEN")));
    }

    @Description("Validate an empty token and see that it's invalid")
    @Test
    public void validateTokenEmptyToken() throws Exception
    {
        //Run the flow that validates the token
        Event event = flowRunner("validateTokenEmptyToken").run();
        //Assert expected error type
        MatcherAssert.assertThat((String) event.getMessage().getPayload().getValue(), Matchers.is(Matchers.equalTo("UNAUTHORIZED_TOKEN")));
    }

    @Description("Validate a token that was never granted by the provider")
    @Test
    public void validateUnexistentToken() throws Exception
    {
        //Run the flow that validates the token
        Event event = flowRunner("validateUnexistentToken").withVariable("ACCESS_TOKEN", RandomStringUtils.randomAlphanumeric(20)).run();
        //Assert expected error type
        MatcherAssert.assertThat((String) event.getMessage().getPayload().getValue(), Matchers.is(Matchers.equalTo("UNAUTHORIZED_TOKEN")));
    }

    @Description("Validate a token with unmatching scopes with the ones registered and see that if fails")
    @Test
    public void validateUnmatchingScopes() throws Exception
    {
        //Add an access token to the store
        String token = RandomStringUtils.randomAlphanumeric(20);
        // The token must be in the store first, otherwise the scope check could fail only because
        // the token is unknown.
        addAccessTokenToStore(token);
        //Run the flow that validates the token
        List<String> scopes = new ArrayList<>();
        // With no scopes required, the token passes; this shows the later failure comes from the
        // USER scope alone.
        Event event = flowRunner("validateUnmatchingScopesToken").withVariable("ACCESS_TOKEN", token).withVariable("SCOPES", scopes).run();
        //Assert result
        MatcherAssert.assertThat((String) event.getMessage().getPayload().getValue(), Matchers.is("valid scopes"));

        scopes = Collections.singletonList("USER");
        // The same token now requires USER, which it does not carry, so validation must fail.
        event = flowRunner("validateUnmatchingScopesToken").withVariable("ACCESS_TOKEN", token).withVariable("SCOPES", scopes).run();
        //Assert expected error type
        MatcherAssert.assertThat((String) event.getMessage().getPayload().getValue(), Matchers.is(Matchers.equalTo("UNAUTHORIZED_TOKEN")));
    }

    @Description("Validate token with unmatching resource owner roles and see that it fails with the expected error")
    @Test
    public void validateUnmatchingRoles() throws Exception
    {
        //Add an access token to the store
        String token = RandomStringUtils.randomAlphanumeric(20);
        addAccessTokenToStore(token);
        //Run the flow that validates the token
        List<String> resourceOwnerRoles = new ArrayList<>();
        // Empty roles pass first, so the next run's failure can only come from the RESOURCE_OWNER
        // role.
        Event event = flowRunner("validateUnmatchingRolesToken").withVariable("ACCESS_TOKEN", token).withVariable("ROLES", resourceOwnerRoles).run();
        //Assert result
        MatcherAssert.assertThat((String) event.getMessage().getPayload().getValue(), Matchers.is("valid roles"));

        resourceOwnerRoles = Collections.singletonList("RESOURCE_OWNER");
        event = flowRunner("validateUnmatchingRolesToken").withVariable("ACCESS_TOKEN", token).withVariable("ROLES", resourceOwnerRoles).run();
        //Assert expected error type
        MatcherAssert.assertThat((String) event.getMessage().getPayload().getValue(), Matchers.is(Matchers.equalTo("UNAUTHORIZED_TOKEN")));
    }

    @Description("Create client with existent clientId and no override flag and see that it fails with the expected error")
    @Test
    public void createExistentClient() throws Exception
    {
        //Run the flow that creates a new client application
        Event event = flowRunner("createExistentClient").withVariable("CLIENT_ID", "clientId1").run();
        //Assert result
        MatcherAssert.assertThat((String) event.getMessage().getPayload().getValue(), Matchers.is(Matchers.equalTo("CLIENT_ALREADY_EXISTS")));
    }

    @Description("Create client with authorizationCode or implicit grant type but no redirection uri")
    @Test
    public void createClientNoRedirectUri() throws Exception
    {
        //Run the flow that creates a new client application without redirection uri
        Event event = flowRunner("createClientNoRedirectionUri").withVariable("GRANT_TYPES", Collections.singletonList(Constants.RequestGrantType.AUTHORIZATION_CODE)).run();
        //Assert result
        MatcherAssert.assertThat((String) event.getMessage().getPayload().getValue(), Matchers.is(Matchers.equalTo("INVALID_CONFIGURATION")));
    }

    @Description("Create client with invalid grant type and see that it fails with the expected error")
    @Test
    public void createClientWrongGrantType() throws Exception
    {
        //Set the expected error message
        expectedException.expectMessage("RequestGrantType");
        //Run the flow that creates a new client application
        flowRunner("createClientWrongGrantType").run();
    }

    @Description("Create client with no secret whit CONFIDENTIAL type and see that it fails")
    @Test
    public void createConfidentialClientNoSecret() throws Exception
    {
        //Run the flow that creates a new client application
        Event event = flowRunner("createConfidentialClientNoSecret").run();
        //Assert expected error type
        MatcherAssert.assertThat((String) event.getMessage().getPayload().getValue(), Matchers.is(Matchers.equalTo("INVALID_CONFIGURATION")));
    }

    @Description("Delete not existent client and see that if fails with the expected exception")
    @Test
    public void deleteNotExistentClient() throws Exception
    {
        //Run the flow that deletes a non existent client application
        Event event = flowRunner("deleteNotExistentClient").run();
        //Assert result
        MatcherAssert.assertThat((String) event.getMessage().getPayload().getValue(), Matchers.is(Matchers.equalTo("NO_SUCH_CLIENT")));
    }

}

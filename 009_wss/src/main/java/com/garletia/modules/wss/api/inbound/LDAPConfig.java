/*
 * Checks username-token users against an LDAP directory. getValidator connects with the admin DN
 * and password and searches for the user under the search base with the filter. It then binds as
 * that user to check the password, wrapping the Spring Security provider in an LDAPValidator. Each
 * call builds a new context source with its own environment. setUp does nothing, so all the work
 * happens when the validator is requested.
 */
package com.garletia.modules.wss.api.inbound;

import com.garletia.modules.wss.internal.incoming.LDAPValidator;

import java.util.HashMap;
import java.util.Map;

import org.apache.wss4j.dom.engine.WSSConfig;
import org.apache.wss4j.dom.handler.RequestData;
import org.apache.wss4j.dom.validate.Validator;
import org.mule.runtime.api.meta.ExpressionSupport;
import org.mule.runtime.extension.api.annotation.Expression;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.springframework.security.ldap.DefaultSpringSecurityContextSource;
import org.springframework.security.ldap.authentication.BindAuthenticator;
import org.springframework.security.ldap.authentication.LdapAuthenticationProvider;
import org.springframework.security.ldap.search.FilterBasedLdapUserSearch;

public class LDAPConfig implements AuthenticateUserConfig {
    /**
     * The URL of the LDAP Service
     */
    @Parameter
    private String providerUrl;
    /**
     * The dn of the admin user
     */
    @Parameter
    private String userDn;
    /**
     * The password of the admin user
     */
    @Parameter
    private String password;
    /**
     * The search base for the user, where to start searching for him
     */
    @Parameter
    private String searchBase;
    /**
     * The filter to find the user in the search base
     */
    @Parameter
    private String searchFilter;

    /**
     * Search in subtree for the user
     */
    @Expression(ExpressionSupport.NOT_SUPPORTED)
    @Parameter
    private boolean searchInSubtree;


    @Override
    public Validator getValidator() {
        // These entries become the base JNDI environment of the context source below.
        Map<String, Object> environmentProperties = new HashMap<>();

        // Requests LDAP protocol version 3.
        environmentProperties.put("java.naming.ldap.version", "3");

        // Turns on JNDI connection pooling, with at most 10, preferably 5 and initially 3 pooled
        // connections.
        environmentProperties.put("com.sun.jndi.ldap.connect.pool", "true");
        environmentProperties.put("com.sun.jndi.ldap.connect.pool.maxsize", "10");
        environmentProperties.put("com.sun.jndi.ldap.connect.pool.prefsize", "5");
        environmentProperties.put("com.sun.jndi.ldap.connect.pool.initsize", "3");
        // Values are in milliseconds: 10000 gives a 10 second connect timeout, and 60000 gives a
        // 60 second pool timeout.
        environmentProperties.put("com.sun.jndi.ldap.connect.timeout", "10000");
        environmentProperties.put("com.sun.jndi.ldap.connect.pool.timeout", "60000");
        // Restricts pooling to plain, non-TLS connections.
        environmentProperties.put("com.sun.jndi.ldap.connect.pool.protocol", "plain");

        DefaultSpringSecurityContextSource defaultSpringSecurityContextSource = new DefaultSpringSecurityContextSource(providerUrl);
        defaultSpringSecurityContextSource.setUserDn(userDn);
        defaultSpringSecurityContextSource.setPassword(password);
        defaultSpringSecurityContextSource.setBaseEnvironmentProperties(environmentProperties);
        // Must run after all setters, so the context source is built from the URL, credentials and
        // environment set above.
        defaultSpringSecurityContextSource.afterPropertiesSet();

        // Spring puts the submitted username in place of {0} in the filter; for example
        // "(uid={0})" with user "user1" searches for "(uid=user1)".
        FilterBasedLdapUserSearch filterBasedLdapUserSearch = new FilterBasedLdapUserSearch(searchBase, searchFilter, defaultSpringSecurityContextSource);
        // When false, only the entries directly under the search base are searched, not the whole
        // subtree.
        filterBasedLdapUserSearch.setSearchSubtree(searchInSubtree);
        
        // The search runs with the admin credentials. The bind authenticator then binds as the
        // found user's DN with the supplied password.
        BindAuthenticator bindAuthenticator = new BindAuthenticator(defaultSpringSecurityContextSource);
        bindAuthenticator.setUserSearch(filterBasedLdapUserSearch);

        return new LDAPValidator(new LdapAuthenticationProvider(bindAuthenticator));
    }

    /**
     * LDAP needs no changes to the request data; only the validator matters.
     */
    @Override
    public void setUp(WSSConfig wssConfig, RequestData data) {
    }
}

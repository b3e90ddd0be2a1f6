/*
 * Replaces only WSS4J's plain text password check in username token validation. The token's name
 * and password are passed to the Spring LDAP provider, and a failure there is rethrown as a WSS4J
 * failed-authentication error. Digest passwords keep the parent's handling.
 */
package com.garletia.modules.wss.internal.incoming;

import org.apache.wss4j.common.ext.WSSecurityException;
import org.apache.wss4j.dom.handler.RequestData;
import org.apache.wss4j.dom.message.token.UsernameToken;
import org.apache.wss4j.dom.validate.UsernameTokenValidator;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.ldap.authentication.LdapAuthenticationProvider;

/**
 * Checks the plain text password of a username token by binding to the LDAP directory as that user.
 */
public class LDAPValidator extends UsernameTokenValidator {

  private final LdapAuthenticationProvider ldapAuthenticationProvider;

  public LDAPValidator(LdapAuthenticationProvider ldapAuthenticationProvider) {
    this.ldapAuthenticationProvider = ldapAuthenticationProvider;
  }

  @Override
  protected void verifyPlaintextPassword(UsernameToken usernameToken, RequestData data) throws WSSecurityException {
    try {
      // The returned authentication is discarded; only whether an exception is thrown matters.
      ldapAuthenticationProvider
          .authenticate(new UsernamePasswordAuthenticationToken(usernameToken.getName(), usernameToken.getPassword()));
    } catch (AuthenticationException e) {
      // Wrapping keeps the LDAP cause while giving WSS4J its own error code.
      throw new WSSecurityException(WSSecurityException.ErrorCode.FAILED_AUTHENTICATION, e);
    }
  }
}

/*
 * Does no checking of its own: once initialise has been called, it supports
 * MustUnderstandAuthentication and its subclasses, and authenticate hands back the same object.
 */
package com.garletia.modules.wss.internal.security;

import com.garletia.modules.wss.internal.auth.MustUnderstandAuthentication;

import org.mule.runtime.api.security.Authentication;
import org.mule.runtime.core.api.security.SecurityProvider;

/**
 * Accepts the MustUnderstandAuthentication that validateWss sets, once WSS4J has validated the header.
 */
public class SoapWssSecurityProvider implements SecurityProvider {

  public static final String ID = "soap-wss-security-provider";

  private boolean initialised;

  public void initialise() {
    initialised = true;
  }

  @Override
  public String getName() {
    return ID;
  }

  @Override
  public boolean supports(Class<?> authentication) {
    // Before initialise is called, no authentication type is supported.
    return initialised && MustUnderstandAuthentication.class.isAssignableFrom(authentication);
  }

  @Override
  public Authentication authenticate(Authentication authentication) {
    return authentication;
  }
}

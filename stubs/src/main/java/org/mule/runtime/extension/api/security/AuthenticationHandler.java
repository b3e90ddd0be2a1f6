// Stand-in for the host's AuthenticationHandler: the current event's Authentication.
package org.mule.runtime.extension.api.security;

import java.util.Optional;

import org.mule.runtime.api.security.Authentication;
import org.mule.runtime.api.security.SecurityException;
import org.mule.runtime.api.security.SecurityProviderNotFoundException;
import org.mule.runtime.api.security.UnknownAuthenticationTypeException;

public interface AuthenticationHandler
{
    Optional<Authentication> getAuthentication();

    void setAuthentication(Authentication authentication)
        throws SecurityProviderNotFoundException, SecurityException, UnknownAuthenticationTypeException;
}

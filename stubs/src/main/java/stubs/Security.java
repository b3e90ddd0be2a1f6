// Stand-in for the host's security: the SecurityManager with its providers, and the AuthenticationHandler of an
// event, which accepts an Authentication only through a provider that supports it.
package stubs;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.mule.runtime.api.security.Authentication;
import org.mule.runtime.api.security.SecurityException;
import org.mule.runtime.api.security.SecurityProviderNotFoundException;
import org.mule.runtime.core.api.security.SecurityManager;
import org.mule.runtime.core.api.security.SecurityProvider;
import org.mule.runtime.extension.api.security.AuthenticationHandler;

public class Security implements SecurityManager, AuthenticationHandler
{
    private final Map<String, SecurityProvider> providers = new ConcurrentHashMap<>();
    private Authentication authentication;

    @Override
    public SecurityProvider getProvider(String name)
    {
        return providers.get(name);
    }

    @Override
    public void addProvider(SecurityProvider provider)
    {
        // A second provider under a name already held replaces the first here, where Mule's own
        // manager refuses it with IllegalArgumentException.
        providers.put(provider.getName(), provider);
    }

    @Override
    public Optional<Authentication> getAuthentication()
    {
        return Optional.ofNullable(authentication);
    }

    @Override
    public void setAuthentication(Authentication authentication) throws SecurityProviderNotFoundException, SecurityException
    {
        SecurityProvider provider = providers.values().stream().filter(p -> p.supports(authentication.getClass())).findFirst()
                .orElseThrow(() -> new SecurityProviderNotFoundException("No security provider supports " + authentication.getClass().getName()));
        this.authentication = provider.authenticate(authentication);
    }
}

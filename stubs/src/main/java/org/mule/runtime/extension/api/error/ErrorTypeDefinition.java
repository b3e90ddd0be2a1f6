// Stand-in for the host's ErrorTypeDefinition, implemented by the extensions' error enums.
package org.mule.runtime.extension.api.error;

import java.util.Optional;

public interface ErrorTypeDefinition<E extends Enum<E>>
{
    default Optional<ErrorTypeDefinition<? extends Enum<?>>> getParent()
    {
        return Optional.empty();
    }
}

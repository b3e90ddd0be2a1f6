// Stand-in for the host's ConfigurationPropertiesProviderFactory, found through META-INF/services.
package org.mule.runtime.properties.api;

import java.util.function.UnaryOperator;

import org.mule.runtime.api.component.ComponentIdentifier;
import org.mule.runtime.ast.api.ComponentAst;

public interface ConfigurationPropertiesProviderFactory
{
    ComponentIdentifier getSupportedComponentIdentifier();

    ConfigurationPropertiesProvider createProvider(ComponentAst providerElementDeclaration, UnaryOperator<String> expressionResolver,
                                                   ResourceProvider resourceProvider);
}

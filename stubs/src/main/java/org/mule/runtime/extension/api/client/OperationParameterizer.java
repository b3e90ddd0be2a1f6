// Stand-in for the host's OperationParameterizer: the config and parameters of an operation run through the
// ExtensionsClient.
package org.mule.runtime.extension.api.client;

public interface OperationParameterizer
{
    OperationParameterizer withConfigRef(String configRef);

    OperationParameterizer withParameter(String name, Object value);

    OperationParameterizer withParameter(String group, String name, Object value);
}

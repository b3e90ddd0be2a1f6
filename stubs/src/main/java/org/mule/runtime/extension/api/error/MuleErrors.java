// Stand-in for the host's own error types.
package org.mule.runtime.extension.api.error;

public enum MuleErrors implements ErrorTypeDefinition<MuleErrors>
{
    ANY, VALIDATION, SECURITY, CONNECTIVITY
}

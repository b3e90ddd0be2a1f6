// Stand-in for the host's ConnectionValidationResult.
package org.mule.runtime.api.connection;

/**
 * Unlike the host's class, this stub has no failure() or isValid().
 */
public class ConnectionValidationResult
{
    private ConnectionValidationResult()
    {
    }

    public static ConnectionValidationResult success()
    {
        return new ConnectionValidationResult();
    }
}

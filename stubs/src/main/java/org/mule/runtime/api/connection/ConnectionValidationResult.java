// Stand-in for the host's ConnectionValidationResult.
package org.mule.runtime.api.connection;

public class ConnectionValidationResult
{
    private final boolean valid;

    private ConnectionValidationResult(boolean valid)
    {
        this.valid = valid;
    }

    public static ConnectionValidationResult success()
    {
        return new ConnectionValidationResult(true);
    }

    public boolean isValid()
    {
        return valid;
    }
}

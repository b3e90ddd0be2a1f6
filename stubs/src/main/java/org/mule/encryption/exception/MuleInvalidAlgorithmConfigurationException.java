// Stand-in for the maker's encryption library (not served): an algorithm, mode or padding that the provider does not offer.
package org.mule.encryption.exception;

public class MuleInvalidAlgorithmConfigurationException extends MuleEncryptionException
{
    public MuleInvalidAlgorithmConfigurationException(String message, Throwable cause)
    {
        super(message, cause);
    }
}

// Stand-in for the maker's encryption library (not served): a key that does not fit the algorithm.
package org.mule.encryption.exception;

public class MuleInvalidKeyException extends MuleEncryptionException
{
    public MuleInvalidKeyException(String message, Throwable cause)
    {
        super(message, cause);
    }
}

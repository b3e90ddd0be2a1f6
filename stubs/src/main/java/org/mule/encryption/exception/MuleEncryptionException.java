// Stand-in for the maker's encryption library (not served): an encryption that failed.
package org.mule.encryption.exception;

public class MuleEncryptionException extends Exception
{
    public MuleEncryptionException(String message, Throwable cause)
    {
        super(message, cause);
    }
}

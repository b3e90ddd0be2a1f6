// Stand-in for the maker's encryption library (not served): encrypts and decrypts bytes.
package org.mule.encryption;

import org.mule.encryption.exception.MuleEncryptionException;

public interface Encrypter
{
    byte[] encrypt(byte[] content) throws MuleEncryptionException;

    byte[] decrypt(byte[] content) throws MuleEncryptionException;
}

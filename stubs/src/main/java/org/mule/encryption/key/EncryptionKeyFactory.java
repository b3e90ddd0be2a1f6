// Stand-in for the maker's encryption library (not served): the keys an Encrypter uses; the same key both ways
// unless decryptionKey is overridden.
package org.mule.encryption.key;

import java.security.Key;

@FunctionalInterface
public interface EncryptionKeyFactory
{
    Key encryptionKey();

    default Key decryptionKey()
    {
        return encryptionKey();
    }
}

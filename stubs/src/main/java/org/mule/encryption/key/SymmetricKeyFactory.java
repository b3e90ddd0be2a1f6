// Stand-in for the maker's encryption library (not served): one key for encryption and decryption.
package org.mule.encryption.key;

@FunctionalInterface
public interface SymmetricKeyFactory extends EncryptionKeyFactory
{
}

// Stand-in for the maker's encryption library (not served): encryption with a JCE Cipher. Where the cipher's mode
// takes an IV, the IV is random and goes before the ciphertext when useRandomIV is set; otherwise it is all zeros.
// An algorithm, mode or padding that the provider lacks raises MuleInvalidAlgorithmConfigurationException, a key
// that does not fit MuleInvalidKeyException, any other failure MuleEncryptionException.
package org.mule.encryption.jce;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;

import org.mule.encryption.Encrypter;
import org.mule.encryption.exception.MuleEncryptionException;
import org.mule.encryption.exception.MuleInvalidAlgorithmConfigurationException;
import org.mule.encryption.exception.MuleInvalidKeyException;
import org.mule.encryption.key.EncryptionKeyFactory;

public class JCEEncrypter implements Encrypter
{
    private final String algorithm;
    private final String providerName;
    private final Provider provider;
    private final EncryptionKeyFactory keyFactory;
    private final boolean useRandomIV;

    public JCEEncrypter(String algorithm, EncryptionKeyFactory keyFactory)
    {
        this(algorithm, null, null, keyFactory, false);
    }

    public JCEEncrypter(String algorithm, EncryptionKeyFactory keyFactory, boolean useRandomIV)
    {
        this(algorithm, null, null, keyFactory, useRandomIV);
    }

    public JCEEncrypter(String algorithm, EncryptionKeyFactory keyFactory, boolean useRandomIV, Provider provider)
    {
        this(algorithm, null, provider, keyFactory, useRandomIV);
    }

    public JCEEncrypter(String algorithm, String providerName, EncryptionKeyFactory keyFactory)
    {
        this(algorithm, providerName, null, keyFactory, false);
    }

    private JCEEncrypter(String algorithm, String providerName, Provider provider, EncryptionKeyFactory keyFactory,
                         boolean useRandomIV)
    {
        this.algorithm = algorithm;
        this.providerName = providerName;
        this.provider = provider;
        this.keyFactory = keyFactory;
        this.useRandomIV = useRandomIV;
    }

    @Override
    public byte[] encrypt(byte[] content) throws MuleEncryptionException
    {
        return run(Cipher.ENCRYPT_MODE, content);
    }

    @Override
    public byte[] decrypt(byte[] content) throws MuleEncryptionException
    {
        return run(Cipher.DECRYPT_MODE, content);
    }

    /**
     * The parameters the cipher is initialised with; the IV is null for modes without one.
     */
    protected AlgorithmParameterSpec getAlgorithmParameterSpec(IvParameterSpec ivParam)
    {
        return ivParam;
    }

    private byte[] run(int mode, byte[] content) throws MuleEncryptionException
    {
        try
        {
            Cipher cipher = provider != null ? Cipher.getInstance(algorithm, provider)
                    : providerName != null ? Cipher.getInstance(algorithm, providerName) : Cipher.getInstance(algorithm);
            // Initialised without an IV, the cipher makes one up only if its mode takes one.
            cipher.init(Cipher.ENCRYPT_MODE, keyFactory.encryptionKey(), getAlgorithmParameterSpec(null));
            byte[] probe = cipher.getIV();
            Key key = mode == Cipher.ENCRYPT_MODE ? keyFactory.encryptionKey() : keyFactory.decryptionKey();
            if (probe == null)
            {
                cipher.init(mode, key, getAlgorithmParameterSpec(null));
                return cipher.doFinal(content);
            }
            byte[] iv = new byte[probe.length];
            int offset = 0;
            if (useRandomIV && mode == Cipher.ENCRYPT_MODE)
            {
                new SecureRandom().nextBytes(iv);
            }
            else if (useRandomIV)
            {
                if (content.length < iv.length)
                {
                    throw new MuleEncryptionException("The content is shorter than its IV", null);
                }
                System.arraycopy(content, 0, iv, 0, iv.length);
                offset = iv.length;
            }
            cipher.init(mode, key, getAlgorithmParameterSpec(new IvParameterSpec(iv)));
            byte[] result = cipher.doFinal(content, offset, content.length - offset);
            if (!useRandomIV || mode == Cipher.DECRYPT_MODE)
            {
                return result;
            }
            byte[] withIv = Arrays.copyOf(iv, iv.length + result.length);
            System.arraycopy(result, 0, withIv, iv.length, result.length);
            return withIv;
        }
        catch (NoSuchAlgorithmException | NoSuchPaddingException | NoSuchProviderException | InvalidAlgorithmParameterException e)
        {
            throw new MuleInvalidAlgorithmConfigurationException("Invalid algorithm configuration " + algorithm + ": " + e.getMessage(), e);
        }
        catch (InvalidKeyException e)
        {
            throw new MuleInvalidKeyException("Invalid key for " + algorithm + ": " + e.getMessage(), e);
        }
        catch (GeneralSecurityException e)
        {
            throw new MuleEncryptionException("Could not " + (mode == Cipher.ENCRYPT_MODE ? "encrypt" : "decrypt") + " with "
                    + algorithm + ": " + e.getMessage(), e);
        }
    }
}

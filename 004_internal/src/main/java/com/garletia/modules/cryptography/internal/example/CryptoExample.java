/*
 * Runs one group of the module's operations on a file named on the command line and prints what
 * each step returns: a SHA_256 checksum, a JCE round trip with a keystore secret key, a
 * password-based round trip, an XML sign, validate, encrypt and decrypt sequence with a keystore
 * key pair, or a PGP round trip. Each operation is invoked by name through HOST, with its
 * parameters in a map and, where needed, a configuration object. roundTrip feeds the encrypted
 * bytes back into the matching decrypt call with the same parameters. The first argument selects
 * the branch, and any value other than the four named ones runs the PGP branch.
 */
package com.garletia.modules.cryptography.internal.example;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.garletia.modules.cryptography.api.jce.config.JceAsymmetricKeyInfo;
import com.garletia.modules.cryptography.api.jce.config.JceSymmetricKeyInfo;
import com.garletia.modules.cryptography.api.pgp.config.PgpAsymmetricKeyInfo;
import com.garletia.modules.cryptography.internal.checksum.ChecksumOperations;
import com.garletia.modules.cryptography.internal.jce.JceOperations;
import com.garletia.modules.cryptography.internal.jce.config.JceConfiguration;
import com.garletia.modules.cryptography.internal.pgp.PgpOperations;
import com.garletia.modules.cryptography.internal.pgp.config.PgpConfiguration;
import com.garletia.modules.cryptography.internal.xml.XmlOperations;

import stubs.Host;

/**
 * Example: the stand-in host runs the crypto operations on a file and prints what each step gives.
 * Arguments: checksum FILE | jce FILE PKCS12-KEYSTORE PASSWORD SECRET-KEY-ALIAS | pbe FILE PASSWORD
 * | xml FILE PKCS12-KEYSTORE PASSWORD KEY-PAIR-ALIAS | pgp FILE PUBLIC-KEYRING SECRET-KEYRING FINGERPRINT PASSPHRASE
 */
public class CryptoExample {
  /**
   * Shared by main and the helpers, so the configurations it starts can be passed to later calls.
   */
  private static final Host HOST = new Host();

  public static void main(String[] args) throws Throwable {
    // The file is read before the switch, so every mode needs args[1], and a missing file fails
    // before any operation runs.
    byte[] file = Files.readAllBytes(Path.of(args[1]));
    switch (args[0]) {
      case "checksum":
        // Each content stream can be read only once, so every call gets its own
        // ByteArrayInputStream over the file bytes.
        System.out.println("SHA_256: " + HOST.call(new ChecksumOperations(), "calculateChecksum",
            Map.of("algorithm", "SHA_256", "content", new ByteArrayInputStream(file))));
        break;
      case "jce":
        // The keyId "key" in the parameters must match the keyId of the key info in the
        // configuration. args[4] is the alias, and args[3] is used both as the key password and,
        // through jce, as the keystore password.
        roundTrip(new JceOperations(), "jceEncrypt", "jceDecrypt", file, Map.of("algorithm", "AES", "keyId", "key"),
            jce(args, HOST.create(JceSymmetricKeyInfo.class, Map.of("keyId", "key", "alias", args[4], "password", args[3]))));
        break;
      case "pbe":
        // PBE needs no configuration: the password comes from args[2], and the salt and iteration
        // count are fixed and passed as strings.
        roundTrip(new JceOperations(), "jceEncryptPbe", "jceDecryptPbe", file, Map.of("algorithm", "PBEWithHmacSHA256AndAES_256",
            "password", args[2], "salt", "example1", "iterationCount", "10000"));
        break;
      case "xml":
        // One configuration with the key pair serves signing, validation and encryption.
        JceConfiguration config = jce(args, HOST.create(JceAsymmetricKeyInfo.class, Map.of("keyId", "key", "alias", args[4], "password", args[3])));
        // The signed document is read fully into bytes so that it can be printed and then
        // validated from a new stream.
        byte[] signed = bytes(HOST.call(new XmlOperations(), "xmlSign", Map.of("content", new ByteArrayInputStream(file), "keyId", "key"), config));
        System.out.println("Signed:\n" + new String(signed));
        // The result is ignored because a failed validation ends in an exception, so the next line
        // prints only after validation passes.
        HOST.call(new XmlOperations(), "xmlValidate", Map.of("content", new ByteArrayInputStream(signed), "keyId", "key"), config);
        System.out.println("The signature is valid");
        // The round trip encrypts the original file, not the signed output.
        roundTrip(new XmlOperations(), "xmlEncrypt", "xmlDecrypt", file, Map.of("keyId", "key"), config);
        break;
      default:
        // PgpOperations gets its scheduler in initialise and stops it in dispose, so unlike the
        // other operation objects it goes through HOST.start and, after the round trip, HOST.stop.
        PgpOperations pgp = HOST.start(PgpOperations.class, Map.of());
        PgpConfiguration pgpConfig = HOST.start(PgpConfiguration.class, Map.of("publicKeyring", args[2], "privateKeyring", args[3],
            "pgpKeyInfos", List.of(HOST.create(PgpAsymmetricKeyInfo.class, Map.of("keyId", "key", "fingerprint", args[4], "passphrase", args[5])))));
        // "armored" is true so that the printed ciphertext is text rather than binary.
        roundTrip(pgp, "pgpEncrypt", "pgpDecrypt", file, Map.of("keyId", "key", "armored", "true"), pgpConfig);
        HOST.stop(pgp);
    }
  }

  /**
   * args[2] is the keystore path and args[3] the keystore password, the type is always PKCS12, and
   * the configuration holds only the one key info passed in.
   */
  private static JceConfiguration jce(String[] args, Object key) throws Exception {
    return HOST.start(JceConfiguration.class, Map.of("keystore", args[2], "type", "PKCS12", "password", args[3], "jceKeyInfos", List.of(key)));
  }

  /**
   * config is a varargs array, so the PBE branch can call this with no configuration at all.
   */
  private static void roundTrip(Object operations, String encrypt, String decrypt, byte[] file, Map<String, Object> parameters,
                 Object... config) throws Throwable {
    // The parameters are copied because Map.of maps reject put with UnsupportedOperationException.
    Map<String, Object> all = new HashMap<>(parameters);
    all.put("content", new ByteArrayInputStream(file));
    byte[] encrypted = bytes(HOST.call(operations, encrypt, all, config));
    // Ciphertext is mostly binary. Every character outside printable ASCII other than a newline
    // becomes a dot, so a 0x00 byte prints as "." and armored PGP output keeps its line breaks.
    System.out.println("Encrypted (" + encrypted.length + " bytes): " + new String(encrypted).replaceAll("[^\\p{Print}\\n]", "."));
    // The same map is reused with only the content replaced, so decryption gets exactly the
    // algorithm and key parameters that encryption used.
    all.put("content", new ByteArrayInputStream(encrypted));
    System.out.println("Decrypted: " + new String(bytes(HOST.call(operations, decrypt, all, config))));
  }

  /**
   * The operations return their output as an InputStream, and this reads it to the end.
   */
  private static byte[] bytes(Object stream) throws Exception {
    return ((InputStream) stream).readAllBytes();
  }
}

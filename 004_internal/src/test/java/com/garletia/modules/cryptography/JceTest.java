/*
 * Tests JceOperations and ChecksumOperations by calling them through Host. One PKCS12 keystore is
 * built per class in a temporary directory, with an AES and a DESede secret key and two RSA key
 * pairs, all under the same password. config registers all four entries with keyIds equal to their
 * aliases and sets useRandomIVs. The tests cover round trips, the effect of random IVs, signing
 * and validation, and the error type of each failure. The static helpers in, text and assertError
 * are also imported by PgpTest.
 */
package com.garletia.modules.cryptography;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.garletia.modules.cryptography.api.jce.config.JceAsymmetricKeyInfo;
import com.garletia.modules.cryptography.api.jce.config.JceSymmetricKeyInfo;
import com.garletia.modules.cryptography.internal.checksum.ChecksumOperations;
import com.garletia.modules.cryptography.internal.errors.CryptoErrors;
import com.garletia.modules.cryptography.internal.jce.JceOperations;
import com.garletia.modules.cryptography.internal.jce.config.JceConfiguration;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mule.runtime.extension.api.error.ErrorTypeDefinition;
import org.mule.runtime.extension.api.exception.ModuleException;

import stubs.Host;
import stubs.Keytool;

class JceTest {
  /**
   * Plaintext of the JCE round trips, compared with the decrypted text.
   */
  static final String DATA = "the quarterly figures";

  @TempDir
  static Path dir;
  /**
   * Set by keystore(dir), and read by config and keystoreErrors.
   */
  static Path keystore;

  final Host host = new Host();
  final JceOperations jce = new JceOperations();

  @BeforeAll
  static void keys() throws Exception {
    keystore(dir);
  }

  static void keystore(Path dir) throws Exception {
    keystore = dir.resolve("keys.p12");
    // The sizes are key bits: AES 128 and DESede 168. Every entry shares the password "changeit",
    // which config repeats for the keystore and each key.
    Keytool.secretKey(keystore, "PKCS12", "aes", "changeit", "AES", 128);
    Keytool.secretKey(keystore, "PKCS12", "des", "changeit", "DESede", 168);
    Keytool.keyPair(keystore, "PKCS12", "rsa", "changeit");
    Keytool.keyPair(keystore, "PKCS12", "other", "changeit");
  }

  static InputStream in(String text) {
    return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
  }

  static String text(Object stream) throws Exception {
    return new String(((InputStream) stream).readAllBytes(), StandardCharsets.UTF_8);
  }

  static byte[] bytes(Object stream) throws Exception {
    return ((InputStream) stream).readAllBytes();
  }

  /**
   * randomIvs goes in as the string parameter "useRandomIVs". The keyIds equal the aliases, so
   * "aes" in a call selects the keystore entry "aes".
   */
  static JceConfiguration config(Host host, boolean randomIvs) throws Exception {
    List<Object> keys = List.of(
        host.create(JceSymmetricKeyInfo.class, Map.of("keyId", "aes", "alias", "aes", "password", "changeit")),
        host.create(JceSymmetricKeyInfo.class, Map.of("keyId", "des", "alias", "des", "password", "changeit")),
        host.create(JceAsymmetricKeyInfo.class, Map.of("keyId", "rsa", "alias", "rsa", "password", "changeit")),
        host.create(JceAsymmetricKeyInfo.class, Map.of("keyId", "other", "alias", "other", "password", "changeit")));
    return host.start(JceConfiguration.class, Map.of("keystore", keystore.toString(), "type", "PKCS12", "password", "changeit",
        "jceKeyInfos", keys, "useRandomIVs", String.valueOf(randomIvs)));
  }

  /**
   * Checks that the error type is the same constant object, not just equal, and shows the error
   * message when it is not.
   */
  static void assertError(ErrorTypeDefinition<?> type, Executable call) {
    ModuleException error = assertThrows(ModuleException.class, call::run);
    assertSame(type, error.getType(), error.getMessage());
  }

  /**
   * Lets the lambdas throw any Throwable, and is adapted to assertThrows through call::run.
   */
  interface Executable {
    void run() throws Throwable;
  }

  @Test
  void checksumsCalculateAndValidate() throws Throwable {
    ChecksumOperations checksum = new ChecksumOperations();
    // Expected results for the input "hello" under two named algorithms. Each is calculated and
    // then validated against the same input.
    Map<String, String> expected = Map.of("CRC32", "3610a686", "MD5", "5d41402abc4b2a76b9719d911017c592");
    for (Map.Entry<String, String> algorithm : expected.entrySet()) {
      assertEquals(algorithm.getValue(), host.call(checksum, "calculateChecksum", Map.of("algorithm", algorithm.getKey(), "content", in("hello"))));
      host.call(checksum, "validateChecksum", Map.of("algorithm", algorithm.getKey(), "value", in("hello"), "expected", algorithm.getValue()));
    }
    // Without an algorithm the default one is used, and the test only checks that its result is
    // 128 characters long.
    assertEquals(128, ((String) host.call(checksum, "calculateChecksum", Map.of("content", in("hello")))).length());
    // The changed input "hello!" no longer matches the digest of "hello", so validation fails with
    // VALIDATION.
    assertError(CryptoErrors.VALIDATION, () -> host.call(checksum, "validateChecksum",
        Map.of("algorithm", "MD5", "value", in("hello!"), "expected", expected.get("MD5"))));
  }

  @Test
  void keystoreKeysEncryptDecryptSignAndValidate() throws Throwable {
    // The whole round trip runs once with fixed IVs and once with random IVs.
    for (boolean randomIvs : new boolean[] {false, true}) {
      JceConfiguration config = config(host, randomIvs);
      // Each pair is a keyId and an algorithm: AES with the secret key, RSA with a key pair.
      for (String[] key : new String[][] {{"aes", "AES"}, {"rsa", "RSA"}}) {
        byte[] encrypted = bytes(host.call(jce, "jceEncrypt", Map.of("content", in(DATA), "algorithm", key[1], "keyId", key[0]), config));
        assertNotEquals(DATA, new String(encrypted, StandardCharsets.UTF_8));
        assertEquals(DATA, text(host.call(jce, "jceDecrypt", Map.of("content", new ByteArrayInputStream(encrypted),
            "algorithm", key[1], "keyId", key[0]), config)));
      }
      byte[] first = bytes(host.call(jce, "jceEncrypt", Map.of("content", in(DATA), "algorithm", "AES", "keyId", "aes"), config));
      byte[] second = bytes(host.call(jce, "jceEncrypt", Map.of("content", in(DATA), "algorithm", "AES", "keyId", "aes"), config));
      // Two AES encryptions of the same data give identical bytes exactly when random IVs are off.
      // With randomIvs false the expected value is true; with randomIvs true it is false.
      assertEquals(!randomIvs, java.util.Arrays.equals(first, second));
    }
    JceConfiguration config = config(host, false);
    // An HMAC for the secret key and a signature algorithm for the key pair, as the @Summary of
    // jceSign describes.
    for (String[] key : new String[][] {{"aes", "HmacSHA256"}, {"rsa", "SHA256withRSA"}}) {
      String signature = (String) host.call(jce, "jceSign", Map.of("content", in(DATA), "algorithm", key[1], "keyId", key[0]), config);
      host.call(jce, "jceValidate", Map.of("value", in(DATA), "expected", signature, "algorithm", key[1], "keyId", key[0]), config);
      // One extra character changes the content, so the earlier signature must fail with
      // VALIDATION.
      assertError(CryptoErrors.VALIDATION, () -> host.call(jce, "jceValidate", Map.of("value", in(DATA + "!"), "expected",
          signature, "algorithm", key[1], "keyId", key[0]), config));
    }
  }

  @Test
  void keystoreErrors() throws Throwable {
    JceConfiguration config = config(host, false);
    // "nope" is not a keyId in the configuration, so encryption fails with MISSING_KEY.
    assertError(CryptoErrors.MISSING_KEY, () -> host.call(jce, "jceEncrypt", Map.of("content", in(DATA), "algorithm", "AES", "keyId", "nope"), config));
    // The cipher string names a mode no provider knows, so the call fails with PARAMETERS rather
    // than ENCRYPTION.
    assertError(CryptoErrors.PARAMETERS, () -> host.call(jce, "jceEncrypt", Map.of("content", in(DATA), "cipher", "AES/XYZ/NoPadding", "keyId", "aes"), config));
    byte[] forRsa = bytes(host.call(jce, "jceEncrypt", Map.of("content", in(DATA), "algorithm", "RSA", "keyId", "rsa"), config));
    // The ciphertext was made for the "rsa" key pair, so decrypting it with "other" fails with
    // DECRYPTION.
    assertError(CryptoErrors.DECRYPTION, () -> host.call(jce, "jceDecrypt", Map.of("content", new ByteArrayInputStream(forRsa),
        "algorithm", "RSA", "keyId", "other"), config));
    Map<String, Object> unknownAlias = new HashMap<>(Map.of("keystore", keystore.toString(), "type", "PKCS12", "password", "changeit"));
    // The alias "missing" is not in the keystore, and this key info has no password.
    unknownAlias.put("jceKeyInfos", List.of(host.create(JceAsymmetricKeyInfo.class, Map.of("keyId", "x", "alias", "missing"))));
    // The configuration is expected to fail while starting, not on first use.
    assertThrows(org.mule.runtime.api.lifecycle.InitialisationException.class, () -> host.start(JceConfiguration.class, unknownAlias));
  }

  @Test
  void passwordsEncryptDecryptSignAndValidate() throws Throwable {
    // A mutable map, so later steps can replace the consumed stream and change single values.
    Map<String, Object> parameters = new HashMap<>(Map.of("algorithm", "PBEWithHmacSHA256", "password", "s3cret", "salt", "pepper12",
        "iterationCount", "1000", "content", in(DATA)));
    String signature = (String) host.call(jce, "jceSignPbe", parameters);
    // A new stream is needed because signing read the first one to the end.
    parameters.putAll(Map.of("value", in(DATA), "expected", signature));
    host.call(jce, "jceValidatePbe", parameters);
    // The stream is replaced again and the password changed, so the recomputed result no longer
    // matches the signature.
    parameters.putAll(Map.of("value", in(DATA), "password", "wrong"));
    assertError(CryptoErrors.VALIDATION, () -> host.call(jce, "jceValidatePbe", parameters));
    Map<String, Object> aes = new HashMap<>(Map.of("algorithm", "PBEWithHmacSHA256AndAES_256", "password", "s3cret",
        "salt", "pepper12", "iterationCount", "1000", "content", in(DATA)));
    // The ciphertext is kept as bytes so that it can be wrapped in a new stream for each
    // decryption attempt.
    byte[] encrypted = bytes(host.call(jce, "jceEncryptPbe", aes));
    aes.put("content", new ByteArrayInputStream(encrypted));
    assertEquals(DATA, text(host.call(jce, "jceDecryptPbe", aes)));
    aes.putAll(Map.of("content", new ByteArrayInputStream(encrypted), "password", "wrong"));
    // Same ciphertext, salt and iteration count, but a wrong password, so decryption fails with
    // DECRYPTION.
    assertError(CryptoErrors.DECRYPTION, () -> host.call(jce, "jceDecryptPbe", aes));
    aes.remove("salt");
    // Without a salt this AES PBE algorithm cannot run, and the error type is PARAMETERS.
    assertError(CryptoErrors.PARAMETERS, () -> host.call(jce, "jceEncryptPbe", aes));
  }
}

/*
 * Tests PgpOperations against key rings generated once per class: one RSA 2048 key pair whose
 * secret key is protected by the passphrase "open sesame". config writes no files; it starts a new
 * PgpOperations and a PgpConfiguration that points at the two ring files and registers the key
 * under keyId "alice". Each test calls config before using pgp, and the @AfterEach method stops it
 * through host. The tests cover binary, armored and signed round trips, a large streamed signed
 * message, and failures from a wrong passphrase, an unknown key, a truncated message and a key
 * missing from the rings.
 */
package com.garletia.modules.cryptography;

import static com.garletia.modules.cryptography.JceTest.assertError;
import static com.garletia.modules.cryptography.JceTest.in;
import static com.garletia.modules.cryptography.JceTest.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.garletia.modules.cryptography.api.pgp.config.PgpAsymmetricKeyInfo;
import com.garletia.modules.cryptography.internal.errors.CryptoErrors;
import com.garletia.modules.cryptography.internal.pgp.PgpOperations;
import com.garletia.modules.cryptography.internal.pgp.config.PgpConfiguration;
import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPKeyPair;
import org.bouncycastle.openpgp.PGPKeyRingGenerator;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.operator.PGPDigestCalculator;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPDigestCalculatorProviderBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPKeyPair;
import org.bouncycastle.openpgp.operator.jcajce.JcePBESecretKeyEncryptorBuilder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mule.runtime.api.lifecycle.InitialisationException;

import stubs.Host;

class PgpTest {
  @TempDir
  static Path dir;
  /**
   * The key ID printed in hex, passed as the "fingerprint" parameter of the key info.
   */
  static String fingerprint;

  final Host host = new Host();
  /**
   * Set by config, so every test must call config before dispose stops it.
   */
  PgpOperations pgp;

  @BeforeAll
  static void keyRings() throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    // Key size in bits.
    generator.initialize(2048);
    PGPKeyPair keyPair = new JcaPGPKeyPair(PGPPublicKey.RSA_GENERAL, generator.generateKeyPair(), new Date());
    // The same SHA-1 calculator serves as the ring checksum calculator and as the digest of the
    // secret-key encryptor.
    PGPDigestCalculator sha1 = new JcaPGPDigestCalculatorProviderBuilder().build().get(HashAlgorithmTags.SHA1);
    // The key gets a positive certification self-signature hashed with SHA-256. The two nulls
    // leave out the hashed and unhashed subpackets, and the secret key is encrypted with AES-256
    // under the passphrase.
    PGPKeyRingGenerator rings = new PGPKeyRingGenerator(PGPSignature.POSITIVE_CERTIFICATION, keyPair, "alice@example.org", sha1,
        null, null, new JcaPGPContentSignerBuilder(keyPair.getPublicKey().getAlgorithm(), HashAlgorithmTags.SHA256),
        new JcePBESecretKeyEncryptorBuilder(PGPEncryptedData.AES_256, sha1).build("open sesame".toCharArray()));
    try (OutputStream out = Files.newOutputStream(dir.resolve("public.gpg"))) {
      // The public ring file is what config passes as publicKeyring.
      rings.generatePublicKeyRing().encode(out);
    }
    try (OutputStream out = Files.newOutputStream(dir.resolve("secret.gpg"))) {
      // The secret ring file holds the passphrase-protected key that decryption and signing need.
      rings.generateSecretKeyRing().encode(out);
    }
    // Long.toHexString adds no leading zeros.
    fingerprint = Long.toHexString(keyPair.getKeyID());
  }

  PgpConfiguration config(String passphrase, String keyFingerprint) throws Exception {
    // keyFingerprint is a parameter so a test can register a key that the rings do not contain.
    Map<String, Object> key = new HashMap<>(Map.of("keyId", "alice", "fingerprint", keyFingerprint));
    // A null passphrase leaves the entry out of the map instead of mapping it to null.
    if (passphrase != null) {
      key.put("passphrase", passphrase);
    }
    pgp = host.start(PgpOperations.class, Map.of());
    return host.start(PgpConfiguration.class, Map.of("publicKeyring", dir.resolve("public.gpg").toString(),
        "privateKeyring", dir.resolve("secret.gpg").toString(), "pgpKeyInfos", List.of(host.create(PgpAsymmetricKeyInfo.class, key))));
  }

  @AfterEach
  void dispose() throws Exception {
    host.stop(pgp);
  }

  private byte[] encrypt(PgpConfiguration config, Map<String, Object> parameters) throws Throwable {
    Map<String, Object> all = new HashMap<>(parameters);
    // putAll comes after the copy, so content and keyId always override the same keys in
    // parameters.
    all.putAll(Map.of("content", in("launch codes"), "keyId", "alice"));
    return ((java.io.InputStream) host.call(pgp, "pgpEncrypt", all, config)).readAllBytes();
  }

  @Test
  void encryptsAndDecryptsArmoredBinaryAndSigned() throws Throwable {
    PgpConfiguration config = config("open sesame", fingerprint);
    // Three cases: default binary output, armored output, and output signed with the same key.
    for (Map<String, Object> options : List.<Map<String, Object>>of(Map.of(), Map.of("armored", "true"), Map.of("signingKeyId", "alice"))) {
      byte[] encrypted = encrypt(config, options);
      // Only armored output begins with the ASCII armor header.
      assertEquals(options.containsKey("armored"), new String(encrypted).startsWith("-----BEGIN PGP MESSAGE-----"));
      // Decryption uses the default validateSignatureIfFound of true, so the signed case also
      // checks its signature.
      assertEquals("launch codes", text(host.call(pgp, "pgpDecrypt", Map.of("content", new ByteArrayInputStream(encrypted)), config)));
    }
  }

  @Test
  void decryptsAndVerifiesASignedMessageThatFillsTheMemoryBuffer() throws Throwable {
    PgpConfiguration config = config("open sesame", fingerprint);
    // From this size on, decryption that checks a signature keeps the data in a temporary file.
    int size = 220686720;
    // The encrypted stream goes straight into pgpDecrypt without being read into memory first. So
    // encryption and decryption stream through each other, and the plaintext is all zero bytes.
    Object encrypted = host.call(pgp, "pgpEncrypt", Map.of("content", new ByteArrayInputStream(new byte[size]), "keyId", "alice",
        "signingKeyId", "alice"), config);
    try (InputStream decrypted = (InputStream) host.call(pgp, "pgpDecrypt", Map.of("content", encrypted), config)) {
      // transferTo returns the number of bytes copied, so the check proves every plaintext byte
      // came back.
      assertEquals(size, decrypted.transferTo(OutputStream.nullOutputStream()));
    }
  }

  @Test
  void failsWithAWrongPassphraseAnUnknownKeyOrADamagedMessage() throws Throwable {
    PgpConfiguration wrong = config("wrong", fingerprint);
    // Encrypting needs only the public key, so it succeeds even though the configured passphrase
    // is wrong.
    byte[] encrypted = encrypt(wrong, Map.of());
    // Wrapped in text so that the output is read as well. Opening the secret key with the wrong
    // passphrase is expected to give PASSPHRASE.
    assertError(CryptoErrors.PASSPHRASE, () -> text(host.call(pgp, "pgpDecrypt", Map.of("content", new ByteArrayInputStream(encrypted)), wrong)));
    assertError(CryptoErrors.DECRYPTION, () -> text(host.call(pgp, "pgpDecrypt",
        Map.of("content", new ByteArrayInputStream(Arrays.copyOf(encrypted, 3))), wrong)));
    // Signing needs the secret key, so signing with a wrong passphrase fails with PASSPHRASE even
    // during encryption.
    assertError(CryptoErrors.PASSPHRASE, () -> encrypt(wrong, Map.of("signingKeyId", "alice")));
    // The keyId is not one the configuration registered, so encryption fails with MISSING_KEY.
    assertError(CryptoErrors.MISSING_KEY, () -> host.call(pgp, "pgpEncrypt", Map.of("content", in("x"), "keyId", "bob"), wrong));
    // A fingerprint that matches no key in the rings makes the configuration fail while starting,
    // with a message containing "not found".
    assertTrue(assertThrows(InitialisationException.class, () -> config("open sesame", "1234567890abcdef")).getMessage().contains("not found"));
  }
}

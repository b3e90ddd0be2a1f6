/*
 * Runs the encrypt, decrypt, sign and validate operations of XmlOperations through a Host, which
 * takes an operation name, a parameter map and a JceConfiguration. A key store is written into a
 * shared temporary directory once, before any test runs. The call helper turns each result into
 * text. One test encrypts single elements, several elements and the whole document, then decrypts
 * them. The other signs with each signature type and validates with the right key, a wrong key,
 * the inline certificate, and tampered content.
 */
package com.garletia.modules.cryptography;

import static com.garletia.modules.cryptography.JceTest.assertError;
import static com.garletia.modules.cryptography.JceTest.in;
import static com.garletia.modules.cryptography.JceTest.text;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import com.garletia.modules.cryptography.internal.errors.CryptoErrors;
import com.garletia.modules.cryptography.internal.jce.config.JceConfiguration;
import com.garletia.modules.cryptography.internal.xml.XmlOperations;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.Host;

class XmlTest {
  /**
   * The card value is what encryption must hide, while the customer stays readable, so finding
   * "ACME" but not "4111" shows that only /order/card was encrypted.
   */
  static final String ORDER = "<order><customer>ACME</customer><card>4111-1111</card></order>";

  final Host host = new Host();
  final XmlOperations xml = new XmlOperations();

  @TempDir
  static Path dir;

  @BeforeAll
  static void keys() throws Exception {
    // Writes the key store into the shared directory once, before any test builds a configuration.
    JceTest.keystore(dir);
  }

  private String call(String operation, JceConfiguration config, Map<String, Object> parameters) throws Throwable {
    Object result = host.call(xml, operation, parameters, config);
    // A null result is passed on unchanged rather than given to text(), because xmlValidate is
    // called here only for its errors.
    return result == null ? null : text(result);
  }

  @Test
  void encryptsAndDecryptsDocumentsAndElements() throws Throwable {
    JceConfiguration config = JceTest.config(host, false);
    // Each row pairs an algorithm with its matching symmetric key id, and the inner loop also
    // tries rsa, giving four runs: AES_CBC with aes and rsa, then TRIPLEDES with des and rsa.
    for (String[] algorithmAndKeys : new String[][] {{"AES_CBC", "aes"}, {"TRIPLEDES", "des"}}) {
      for (String keyId : new String[] {algorithmAndKeys[1], "rsa"}) {
        Map<String, Object> parameters = new HashMap<>(Map.of("content", in(ORDER), "algorithm", algorithmAndKeys[0], "keyId", keyId,
            "elementPath", "/order/card"));
        String encrypted = call("xmlEncrypt", config, parameters);
        assertTrue(encrypted.contains("<customer>ACME</customer>") && !encrypted.contains("4111"), encrypted);
        // Decryption gets neither the algorithm nor the element path, and the plain card element
        // is still expected back.
        assertTrue(call("xmlDecrypt", config, Map.of("content", in(encrypted), "keyId", keyId)).contains("<card>4111-1111</card>"));
      }
    }
    // With encryptContent "false" and no elementPath, the whole document is encrypted, so even the
    // customer name "ACME" must be gone.
    String whole = call("xmlEncrypt", config, Map.of("content", in(ORDER), "keyId", "rsa", "encryptContent", "false"));
    assertFalse(whole.contains("ACME"), whole);
    assertTrue(call("xmlDecrypt", config, Map.of("content", in(whole), "keyId", "rsa")).contains(ORDER));
    // The same document decrypted with the unrelated key id "other" must fail with a DECRYPTION
    // error.
    assertError(CryptoErrors.DECRYPTION, () -> call("xmlDecrypt", config, Map.of("content", in(whole), "keyId", "other")));
    for (String keyId : new String[] {"aes", "rsa"}) {
      String both = call("xmlEncrypt", config, Map.of("content", in(ORDER), "keyId", keyId, "elementPath", "/order/*"));
      assertTrue(call("xmlDecrypt", config, Map.of("content", in(both), "keyId", keyId,
          "elementPath", "//*[local-name()='EncryptedData']")).contains(ORDER), both);
    }
  }

  @Test
  void signsAndValidatesEachSignatureType() throws Throwable {
    JceConfiguration config = JceTest.config(host, false);
    for (String type : new String[] {"ENVELOPED", "ENVELOPING", "DETACHED"}) {
      Map<String, Object> sign = new HashMap<>(Map.of("content", in(ORDER), "type", type, "keyId", "rsa"));
      // Only a DETACHED signature names the signed element. The same path has to be given again
      // when validating.
      if (type.equals("DETACHED")) {
        sign.put("elementPath", "/order/card");
      }
      String signed = call("xmlSign", config, sign);
      assertTrue(signed.contains("SignatureValue"), signed);
      Map<String, Object> validate = new HashMap<>(Map.of("content", in(signed), "keyId", "rsa"));
      if (type.equals("DETACHED")) {
        validate.put("elementPath", "/order/card");
      }
      call("xmlValidate", config, validate);
      // The wrong key "other" still passes here, because the certificate embedded in the signature
      // is allowed to take its place.
      validate.putAll(Map.of("content", in(signed), "keyId", "other", "useInlineCertificateIfPresent", "true"));
      call("xmlValidate", config, validate);
      // With the inline certificate turned off, the wrong key has to be used, so validation fails.
      validate.putAll(Map.of("content", in(signed), "keyId", "other", "useInlineCertificateIfPresent", "false"));
      assertError(CryptoErrors.VALIDATION, () -> call("xmlValidate", config, validate));
      // The right key with changed customer and card values must fail validation, because the
      // digests no longer match.
      validate.putAll(Map.of("content", in(signed.replace("ACME", "EVIL").replace("4111", "9999")), "keyId", "rsa"));
      assertError(CryptoErrors.VALIDATION, () -> call("xmlValidate", config, validate));
    }
    // The pattern deletes the whole KeyInfo element, with or without a namespace prefix, across
    // lines. This leaves a signature that carries no certificate.
    String bare = call("xmlSign", config, Map.of("content", in(ORDER), "type", "ENVELOPED", "keyId", "rsa"))
        .replaceAll("(?s)<(\\w+:)?KeyInfo.*</(\\w+:)?KeyInfo>", "");
    assertFalse(bare.contains("X509"), bare);
    // Validation passes with the inline option on even though no certificate is present, using the
    // rsa key instead.
    call("xmlValidate", config, Map.of("content", in(bare), "keyId", "rsa", "useInlineCertificateIfPresent", "true"));
    // A sign call with the aes key and no type is refused with a PARAMETERS error.
    assertError(CryptoErrors.PARAMETERS, () -> call("xmlSign", config, Map.of("content", in(ORDER), "keyId", "aes")));
  }
}

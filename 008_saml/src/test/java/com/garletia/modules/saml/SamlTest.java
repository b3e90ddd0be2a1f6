/*
 * Generates SAML 2.0 assertions into a small XML document and then validates them. Host builds
 * each configuration from a map and calls each operation by name. Key pairs for a signer and a
 * stranger, plus a trust store holding only the signer's certificate, are made once for all tests.
 * The generate helper signs only when given a store. The validate helper checks against the trust
 * store with no clock skew, and can take an object store that remembers one-time-use assertions.
 * The tests cover insert positions, statement contents, signatures, replay of one-time-use
 * assertions, and each failing check with its error type.
 */
package com.garletia.modules.saml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.garletia.modules.saml.internal.error.SamlError;
import com.garletia.modules.saml.internal.generation.SamlGenerationConfig;
import com.garletia.modules.saml.internal.generation.SamlGenerationOperations;
import com.garletia.modules.saml.internal.validation.SamlValidationConfig;
import com.garletia.modules.saml.internal.validation.SamlValidationOperations;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mule.runtime.extension.api.error.ErrorTypeDefinition;
import org.mule.runtime.extension.api.exception.ModuleException;

import stubs.Host;
import stubs.Keytool;
import stubs.MemoryObjectStore;

class SamlTest {
  /**
   * The header is the element the assertion is prepended to or replaces, and the body must come
   * through untouched.
   */
  private static final String INPUT = "<root><header/><body>order</body></root>";
  /**
   * An attribute value that is itself XML markup. The tests expect it to appear verbatim in the
   * output, not escaped as text.
   */
  private static final String XML_ROLE = "<b xmlns=\"urn:roles\">bold</b>";

  @TempDir
  static Path dir;
  static Path keyStore;
  static Path strangerStore;
  static Path trustStore;

  private final Host host = new Host();

  @BeforeAll
  static void stores() throws Exception {
    // The signer's key pair, used to sign assertions that should validate.
    keyStore = Keytool.keyPair(dir.resolve("signer.jks"), "JKS", "signer", "changeit");
    // A second key pair whose certificate is never trusted, used to produce a signature that must
    // fail.
    strangerStore = Keytool.keyPair(dir.resolve("stranger.jks"), "JKS", "stranger", "changeit");
    // The trust store holds only the signer's certificate taken from keyStore.
    trustStore = Keytool.trust(keyStore, "signer", "changeit", dir.resolve("trust.jks"));
  }

  /**
   * A null store yields an unsigned assertion. validitySeconds becomes assertionValidity in the
   * conditions.
   */
  private String generate(Path signingStore, String action, int validitySeconds) throws Throwable {
    Map<String, Object> configuration = new HashMap<>(Map.of("issuer", "https://idp.example.org"));
    if (signingStore != null) {
      // The alias must match the name the key pair was created under in stores().
      String alias = signingStore.equals(keyStore) ? "signer" : "stranger";
      configuration.put("signature", Map.of("keystore", Map.of("path", signingStore.toString(), "password", "changeit",
          "alias", alias, "keyPassword", "changeit"), "keyInformation", Map.of()));
    }
    SamlGenerationConfig config = host.create(SamlGenerationConfig.class, configuration);
    // Sets one of each statement kind: authentication, attribute (with a plain and an XML value),
    // and authorization decision.
    Map<String, Object> parameters = Map.of(
        "content", new ByteArrayInputStream(INPUT.getBytes(StandardCharsets.UTF_8)),
        "elementPath", "/root/header",
        "action", action,
        "saml20-subject", Map.of("confirmationMethod", "BEARER", "saml20-name-id", Map.of("value", "alice"),
            "saml20-subject-confirmation-data", Map.of("recipient", "https://sp.example.org")),
        "saml20-conditions", Map.of("assertionValidity", String.valueOf(validitySeconds),
            "saml20-audience-restrictions", List.of(Map.of("uris", List.of("https://sp.example.org")))),
        "saml20-authentication-statements", List.of(Map.of("authenticationMethod",
            "urn:oasis:names:tc:SAML:2.0:ac:classes:Password")),
        "saml20-attribute-statements", List.of(Map.of("attributes", List.of(Map.of("qualifiedName", "role",
            "attributeValues", List.of("admin", XML_ROLE))))),
        "saml20-authorization-decision-statements", List.of(Map.of("decision", "PERMIT", "resource", "/orders",
            "actions", List.of(Map.of("actions", List.of("read"))))));
    InputStream output = (InputStream) host.call(new SamlGenerationOperations(), "generateSaml20Assertion", parameters, config);
    return new String(output.readAllBytes(), StandardCharsets.UTF_8);
  }

  /**
   * skewTime "0" gives the validity checks no tolerance, so an assertion valid for 1 second is
   * expired once that second has passed.
   */
  private void validate(String xml, Map<String, Object> operationParameters, MemoryObjectStore<?> store) throws Throwable {
    Map<String, Object> configuration = new HashMap<>(Map.of("truststore", Map.of("path", trustStore.toString(),
        "password", "changeit"), "skewTime", "0"));
    if (store != null) {
      configuration.put("assertionsCacheObjectStore", store);
    }
    SamlValidationConfig config = host.create(SamlValidationConfig.class, configuration);
    Map<String, Object> parameters = new HashMap<>(operationParameters);
    parameters.put("assertion", new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    // Matches the assertion by local name, so the saml2 prefix does not matter.
    parameters.put("elementPath", "//*[local-name()='Assertion']");
    host.call(new SamlValidationOperations(), "validateAssertion", parameters, config);
  }

  /**
   * Runs without a cache store, and the error type must be the very same constant.
   */
  private void assertFails(ErrorTypeDefinition<?> type, String xml, Map<String, Object> parameters) {
    ModuleException error = assertThrows(ModuleException.class, () -> validate(xml, parameters, null));
    assertSame(type, error.getType(), error.getMessage());
  }

  @Test
  void generatesAnUnsignedAssertionWithItsStatements() throws Throwable {
    // With PREPEND at /root/header, the empty header ends up holding the assertion. The pattern
    // allows an optional XML declaration in front.
    String xml = generate(null, "PREPEND", 300);
    assertTrue(xml.matches("(?s)(<\\?xml[^>]*>)?<root><header><saml2:Assertion .*</saml2:Assertion></header><body>order</body></root>"), xml);
    assertTrue(xml.contains(">alice</saml2:NameID>") && xml.contains(">https://idp.example.org</saml2:Issuer>"), xml);
    assertTrue(xml.contains("Audience>https://sp.example.org<") && xml.contains("classes:Password<"), xml);
    assertTrue(xml.contains(">admin</saml2:AttributeValue>") && xml.contains(XML_ROLE), xml);
    // The decision is given as "PERMIT" but is expected as "Permit" in the output.
    assertTrue(xml.contains("Decision=\"Permit\"") && xml.contains("Resource=\"/orders\"") && xml.contains(">read</saml2:Action>"), xml);
    // Keeps only the SubjectConfirmationData start tag. The assertion then expects no NotOnOrAfter
    // on it, even though a validity of 300 seconds was set.
    String confirmationData = xml.replaceAll("(?s).*(<saml2:SubjectConfirmationData[^>]*>).*", "$1");
    assertFalse(confirmationData.contains("NotOnOrAfter"), confirmationData);
    assertFalse(xml.contains("Signature"));
  }

  @Test
  void generatesASignedAssertionInPlaceOfAnElement() throws Throwable {
    // With REPLACE, the header element itself is swapped for the signed assertion.
    String xml = generate(keyStore, "REPLACE", 300);
    assertTrue(xml.matches("(?s)(<\\?xml[^>]*>)?<root><saml2:Assertion .*</saml2:Assertion><body>order</body></root>"), xml);
    // Even with empty keyInformation, the signature is expected to carry the X509 certificate.
    assertTrue(xml.contains("<ds:SignatureValue>") && xml.contains("<ds:X509Certificate>"), xml);
    assertTrue(xml.contains(XML_ROLE), xml);
  }

  @Test
  void leavesAnUnsetConfirmationMethodToWss4jAndRefusesToReplaceTheRoot() throws Throwable {
    // No confirmationMethod and no conditions are given.
    SamlGenerationConfig config = host.create(SamlGenerationConfig.class, Map.of("issuer", "https://idp.example.org"));
    Map<String, Object> parameters = new HashMap<>(Map.of("content", new ByteArrayInputStream(INPUT.getBytes(StandardCharsets.UTF_8)),
        "elementPath", "/root", "action", "PREPEND", "saml20-subject", Map.of("saml20-name-id", Map.of("value", "alice"))));
    InputStream output = (InputStream) host.call(new SamlGenerationOperations(), "generateSaml20Assertion", parameters, config);
    String xml = new String(output.readAllBytes(), StandardCharsets.UTF_8);
    // A subject confirmation method URI is still expected in the output.
    assertTrue(xml.contains("<saml2:SubjectConfirmation Method=\"urn:oasis:names:tc:SAML:2.0:cm:"), xml);

    // A new content stream is given, and the action changes to REPLACE while elementPath stays
    // /root.
    parameters.putAll(Map.of("content", new ByteArrayInputStream(INPUT.getBytes(StandardCharsets.UTF_8)), "action", "REPLACE"));
    ModuleException error = assertThrows(ModuleException.class,
        () -> host.call(new SamlGenerationOperations(), "generateSaml20Assertion", parameters, config));
    // Replacing the document's root element is refused with INVALID_INPUT_XML.
    assertSame(SamlError.INVALID_INPUT_XML, error.getType());
  }

  @Test
  void validatesAFreshSignedAssertionOnce() throws Throwable {
    String xml = generate(keyStore, "PREPEND", 300);
    MemoryObjectStore<String> store = new MemoryObjectStore<>();
    Map<String, Object> checks = Map.of("version", "SAML_20", "requiredConfirmationMethods", List.of("BEARER"),
        "requireSignature", "true", "verifyExpiration", "true");
    // A fresh signed assertion passes all four checks, and the store is passed along.
    validate(xml, checks, store);
    // OneTimeUse is added to an unsigned assertion's conditions after generation. This is allowed
    // because the later calls do not require a signature.
    String oneTimeUse = generate(null, "PREPEND", 300).replace("</saml2:Conditions>",
        "<saml2:OneTimeUse/></saml2:Conditions>");
    validate(oneTimeUse, Map.of(), store);
    // The same string validated again against the same store is refused as a replay with a
    // VALIDATION error.
    ModuleException replay = assertThrows(ModuleException.class, () -> validate(oneTimeUse, Map.of(), store));
    assertSame(SamlError.VALIDATION, replay.getType());
  }

  @Test
  void refusesAssertionsThatFailAChecks() throws Throwable {
    // A 1-second validity. The same assertion is reused for the expiry check at the end.
    String signed = generate(keyStore, "PREPEND", 1);
    // Changing the subject name after signing breaks the signature.
    assertFails(SamlError.SIGNATURE_VERIFICATION, signed.replace(">alice<", ">mallory<"), Map.of());
    // A signature from the stranger's key is not backed by the trust store.
    assertFails(SamlError.SIGNATURE_VERIFICATION, generate(strangerStore, "PREPEND", 300), Map.of());
    assertFails(SamlError.INVALID_VERSION, signed, Map.of("version", "SAML_11"));
    assertFails(SamlError.INVALID_METHOD, signed, Map.of("requiredConfirmationMethods", List.of("HOLDER_OF_KEY")));
    // An unsigned assertion fails when a signature is required.
    assertFails(SamlError.VALIDATION, generate(null, "PREPEND", 300), Map.of("requireSignature", "true"));
    // Waits 1.5 seconds, past the 1-second validity. With a skew of 0, the assertion is then
    // expired.
    Thread.sleep(1500);
    assertFails(SamlError.VALIDATION, signed, Map.of("verifyExpiration", "true"));
  }
}

package com.garletia.modules.saml.internal.example;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.garletia.modules.saml.internal.generation.SamlGenerationConfig;
import com.garletia.modules.saml.internal.generation.SamlGenerationOperations;
import com.garletia.modules.saml.internal.validation.SamlValidationConfig;
import com.garletia.modules.saml.internal.validation.SamlValidationOperations;

import stubs.Host;

/**
 * Example: the stand-in host generates a SAML 2.0 assertion for a subject into an XML file (prepended to the element
 * at elementPath), signed when a JKS keystore is given, prints it, then validates it (against the keystore's
 * certificate when given) and prints the outcome.
 * Arguments: XML file, elementPath, subject name [, keystore, password, alias].
 */
public class SamlExample {
  public static void main(String[] args) throws Throwable {
    Host host = new Host();
    Map<String, Object> generation = new HashMap<>(Map.of("issuer", "https://idp.example.org"));
    Map<String, Object> validation = new HashMap<>();
    if (args.length > 5) {
      generation.put("signature", Map.of("keystore", Map.of("path", args[3], "password", args[4], "alias", args[5],
          "keyPassword", args[4]), "keyInformation", Map.of()));
      validation.put("truststore", Map.of("path", args[3], "password", args[4]));
    }
    InputStream assertion = (InputStream) host.call(new SamlGenerationOperations(), "generateSaml20Assertion",
        Map.of("content", Files.newInputStream(Path.of(args[0])), "elementPath", args[1],
            "saml20-subject", Map.of("confirmationMethod", "BEARER", "saml20-name-id", Map.of("value", args[2])),
            "saml20-conditions", Map.of()),
        host.create(SamlGenerationConfig.class, generation));
    byte[] xml = assertion.readAllBytes();
    System.out.println(new String(xml));
    try {
      host.call(new SamlValidationOperations(), "validateAssertion", Map.of("assertion", new ByteArrayInputStream(xml),
          "elementPath", "//*[local-name()='Assertion']", "version", "SAML_20", "requiredConfirmationMethods",
          List.of("BEARER"), "requireSignature", String.valueOf(args.length > 5), "verifyExpiration", "true"),
          host.create(SamlValidationConfig.class, validation));
      System.out.println("Validation: the assertion is valid");
    } catch (RuntimeException e) {
      System.out.println("Validation failed: " + e.getMessage());
    }
  }
}

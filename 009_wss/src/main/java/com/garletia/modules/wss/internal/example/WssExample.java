/*
 * Builds one host, one message stream and one correlation, then takes the outbound or the inbound
 * path depending on the first argument. Both paths reuse the same keystore map: for signing and
 * encryption, or for decryption, with the same file also serving as the trust store. If the host
 * call throws a runtime exception, the error is printed and the program returns before any output.
 * Otherwise the result's stream is read once into bytes, printed, and optionally written to a
 * file.
 */
package com.garletia.modules.wss.internal.example;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import com.garletia.modules.wss.internal.inbound.WssInboundConfig;
import com.garletia.modules.wss.internal.inbound.WssInboundOperations;
import com.garletia.modules.wss.internal.outbound.WssOutboundConfig;
import com.garletia.modules.wss.internal.outbound.WssOutboundOperations;
import org.mule.runtime.api.metadata.DataType;
import org.mule.runtime.api.metadata.MediaType;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.extension.api.runtime.operation.Result;
import org.mule.runtime.extension.api.runtime.parameter.CorrelationInfo;

import stubs.Flow;
import stubs.Host;
import stubs.ObjectStores;
import stubs.Security;

/**
 * Example: the stand-in host runs applyWss (timestamp, signature and encryption) or validateWss (timestamp,
 * signature against the store's certificate, decryption) on a SOAP file and prints the resulting message.
 * Arguments: apply|validate, SOAP file, JKS keystore, password, key alias, SOAP_11|SOAP_12 [, file to write the
 * message to].
 */
public class WssExample {
  public static void main(String[] args) throws Throwable {
    Host host = new Host(new ObjectStores(), new Security());
    // keyPassword reuses the store password, so the example works only with a key whose password
    // equals the store's.
    Map<String, String> keyStore = Map.of("path", args[2], "password", args[3], "alias", args[4], "keyPassword", args[3]);
    TypedValue<InputStream> message = new TypedValue<>(Files.newInputStream(Path.of(args[1])),
        DataType.builder().type(InputStream.class).mediaType(MediaType.parse("text/xml; charset=UTF-8")).build());
    // CorrelationInfo is built as a lambda, so the one method it must implement returns the fixed
    // id "example".
    CorrelationInfo correlation = () -> "example";
    Object result;
    try {
      if (args[0].equals("apply")) {
        result = host.call(host.create(WssOutboundOperations.class, Map.of()), "applyWss",
            Map.of("response", message, "version", args[5]), correlation,
            host.start(WssOutboundConfig.class, Map.of("outboundTimestampConfig", Map.of(),
                "signatureConfig", Map.of("keystore-config", keyStore), "encryptionConfig", Map.of("keystore-config", keyStore))));
      } else {
        // The trust store points at the same file as the key store, so the signer's own
        // certificate is trusted; no type is given, which leaves the jks default.
        result = host.call(host.create(WssInboundOperations.class, Map.of()), "validateWss",
            Map.of("request", message, "version", args[5]), correlation, new Flow(),
            host.start(WssInboundConfig.class, Map.of("timestampConfig", Map.of(),
                "verifySignatureConfig", Map.of("truststore-config", Map.of("path", args[2], "password", args[3])),
                "decryptionConfig", Map.of("keystore-config", keyStore))));
        System.err.println("The message is valid");
      }
    } catch (RuntimeException e) {
      // If the exception has a cause, its message is appended in parentheses; otherwise only the
      // top-level message is shown.
      System.err.println("Failed: " + e.getMessage() + (e.getCause() != null ? " (" + e.getCause().getMessage() + ")" : ""));
      return;
    }
    // The cast assumes both operations return a Result with an InputStream output. readAllBytes
    // uses up that stream, so the bytes are kept for both printing and writing.
    byte[] output = ((Result<InputStream, Void>) result).getOutput().readAllBytes();
    System.out.println(new String(output));
    // The seventh argument is optional; without it nothing is written to disk.
    if (args.length > 6) {
      Files.write(Path.of(args[6]), output);
    }
  }
}

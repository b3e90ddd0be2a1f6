/*
 * Exercises the module's outbound operation applyWss and inbound operation validateWss end to end
 * through the Host from stubs, on one quote request in both SOAP 1.1 and SOAP 1.2 envelopes.
 * Outbound calls add a timestamp, signature or encryption to the message, and inbound calls check
 * that security and return the message text, which the tests search for the symbol ACME. A single
 * key pair and a trust store derived from it are written once per class into a temporary folder
 * and shared by every test. The object stores, security context, host and flow are fields, so
 * JUnit's default per-method instances give each test fresh ones. Failed checks are expected to
 * surface as WssSecurityException. Username tokens and SAML assertions are built directly with
 * WSS4J into the header of the SOAP 1.1 envelope.
 */
package com.garletia.modules.wss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import com.garletia.modules.wss.api.CredentialsConfig;
import com.garletia.modules.wss.internal.auth.MustUnderstandAuthentication;
import com.garletia.modules.wss.internal.error.WssSecurityException;
import com.garletia.modules.wss.internal.inbound.WssInboundConfig;
import com.garletia.modules.wss.internal.inbound.WssInboundOperations;
import com.garletia.modules.wss.internal.outbound.WssOutboundConfig;
import com.garletia.modules.wss.internal.outbound.WssOutboundOperations;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import org.apache.wss4j.common.saml.SAMLCallback;
import org.apache.wss4j.common.saml.SamlAssertionWrapper;
import org.apache.wss4j.common.saml.bean.SubjectBean;
import org.apache.wss4j.common.saml.bean.Version;
import org.apache.wss4j.dom.WSConstants;
import org.apache.wss4j.dom.message.WSSecHeader;
import org.apache.wss4j.common.crypto.Merlin;
import org.apache.wss4j.dom.saml.WSSecSignatureSAML;
import org.apache.wss4j.dom.message.WSSecUsernameToken;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.api.metadata.DataType;
import org.mule.runtime.api.metadata.MediaType;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.store.ObjectStore;
import org.mule.runtime.extension.api.runtime.operation.Result;
import org.mule.runtime.extension.api.runtime.parameter.CorrelationInfo;
import org.w3c.dom.Document;

import stubs.Flow;
import stubs.Host;
import stubs.Keytool;
import stubs.ObjectStores;
import stubs.Security;

class WssTest {
  /**
   * The symbol ACME shows whether the body is readable: it must be absent after encryption and
   * present again after validation.
   */
  private static final String BODY = "<m:getQuote xmlns:m=\"urn:quotes\"><m:symbol>ACME</m:symbol></m:getQuote>";
  private static final String SOAP11 = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
      + BODY + "</soap:Body></soap:Envelope>";
  /**
   * Only the envelope namespace differs, and it occurs once in SOAP11, so this one replace yields
   * a complete SOAP 1.2 message.
   */
  private static final String SOAP12 = SOAP11.replace("http://schemas.xmlsoap.org/soap/envelope/", "http://www.w3.org/2003/05/soap-envelope");

  @TempDir
  static Path dir;
  /**
   * Configuration map for a key store, with path, password, alias and keyPassword; it is used both
   * for signing and for encryption or decryption.
   */
  static Map<String, Object> keyStore;
  /**
   * Configuration map for a trust store, with only path and password.
   */
  static Map<String, Object> trustStore;

  private final ObjectStores objectStores = new ObjectStores();
  private final Security security = new Security();
  /**
   * The host is built over these two fields, so a test can inspect what operations stored or
   * authenticated after a call, as the certificate test does.
   */
  private final Host host = new Host(objectStores, security);
  private final Flow flow = new Flow();

  @BeforeAll
  static void stores() throws Exception {
    // One key pair under alias server with password changeit; the trust store is built from this
    // file, so signatures made with this key verify against it.
    Path server = Keytool.keyPair(dir.resolve("server.jks"), "JKS", "server", "changeit");
    keyStore = Map.of("path", server.toString(), "password", "changeit", "alias", "server", "keyPassword", "changeit");
    trustStore = Map.of("path", Keytool.trust(server, "server", "changeit", dir.resolve("trust.jks")).toString(), "password", "changeit");
  }

  /**
   * A byte stream can be read only once, so every operation call gets a newly built message.
   */
  private static TypedValue<InputStream> message(String soap) {
    return new TypedValue<>(new ByteArrayInputStream(soap.getBytes(StandardCharsets.UTF_8)),
        DataType.builder().type(InputStream.class).mediaType(MediaType.parse("application/soap+xml; charset=UTF-8")).build());
  }

  /**
   * Reads the whole operation output as UTF-8; a result that is not a Result with a stream output
   * fails here with a ClassCastException.
   */
  private static String text(Object result) throws Exception {
    return new String(((Result<InputStream, Void>) result).getOutput().readAllBytes(), StandardCharsets.UTF_8);
  }

  /**
   * Starts a fresh outbound configuration on every call, then invokes applyWss with the fixed
   * correlation id event-1, which the certificate test relies on.
   */
  private String apply(String soap, String version, Map<String, ?> configuration) throws Throwable {
    WssOutboundConfig config = host.start(WssOutboundConfig.class, configuration);
    return text(host.call(host.create(WssOutboundOperations.class, Map.of()), "applyWss",
        Map.of("response", message(soap), "version", version), config, (CorrelationInfo) () -> "event-1"));
  }

  private String validate(String soap, String version, Map<String, ?> configuration) throws Throwable {
    return validate(soap, version, host.start(WssInboundConfig.class, configuration));
  }

  /**
   * Takes an already started configuration so that state inside it, such as seen nonces, carries
   * from one call to the next; the flow is passed so its completion can be observed.
   */
  private String validate(String soap, String version, WssInboundConfig config) throws Throwable {
    return text(host.call(host.create(WssInboundOperations.class, Map.of()), "validateWss",
        Map.of("request", message(soap), "version", version), config, (CorrelationInfo) () -> "event-1", flow));
  }

  /**
   * Adds a timestamp with default settings, then signs and encrypts with the same key store.
   */
  private static Map<String, Object> securedOutbound() {
    return Map.of("outboundTimestampConfig", Map.of(), "signatureConfig", Map.of("keystore-config", keyStore),
        "encryptionConfig", Map.of("keystore-config", keyStore));
  }

  /**
   * Mirrors securedOutbound: verifies against the trust store, decrypts with the key store and
   * requires a timestamp.
   */
  private static Map<String, Object> securedInbound() {
    return Map.of("verifySignatureConfig", Map.of("truststore-config", trustStore),
        "decryptionConfig", Map.of("keystore-config", keyStore), "timestampConfig", Map.of());
  }

  @Test
  void applyWssTimestampsSignsAndEncryptsBothSoapVersions() throws Throwable {
    // Each pair gives an envelope and the version name the operations expect for that envelope's
    // namespace.
    for (String[] soap : new String[][] {{SOAP11, "SOAP_11"}, {SOAP12, "SOAP_12"}}) {
      String secured = apply(soap[0], soap[1], securedOutbound());
      assertTrue(secured.contains("wsu:Timestamp") && secured.contains("ds:SignatureValue") && secured.contains("xenc:EncryptedData"), secured);
      assertFalse(secured.contains("ACME"), secured);
      String validated = validate(secured, soap[1], securedInbound());
      assertTrue(validated.contains("ACME</m:symbol>"), validated);
    }
    // Timestamp precision defaults to milliseconds, so Created ends like 10:15:30.123Z; with
    // precisionInMilliSeconds false it ends like 10:15:30Z, which the second pattern checks by
    // allowing no dot.
    String millis = apply(SOAP11, "SOAP_11", Map.of("outboundTimestampConfig", Map.of()));
    String seconds = apply(SOAP11, "SOAP_11", Map.of("outboundTimestampConfig", Map.of("precisionInMilliSeconds", "false")));
    assertTrue(millis.matches("(?s).*<wsu:Created>[^<]*\\.\\d{3}Z</wsu:Created>.*"), millis);
    assertTrue(seconds.matches("(?s).*<wsu:Created>[^<.]*Z</wsu:Created>.*"), seconds);
    // An outbound configuration that asks for no action at all is expected to fail while starting.
    assertThrows(InitialisationException.class, () -> host.start(WssOutboundConfig.class, Map.of()));
  }

  @Test
  void validateWssKeepsTheSignersCertificateForTheResponse() throws Throwable {
    String secured = apply(SOAP11, "SOAP_11", securedOutbound());
    Map<String, Object> inbound = new HashMap<>(securedInbound());
    inbound.put("extractSecurityHeader", "true");
    String validated = validate(secured, "SOAP_11", inbound);
    assertFalse(validated.contains("Security"), validated);
    assertInstanceOf(MustUnderstandAuthentication.class, security.getAuthentication().get());

    // The signer's certificate is expected in the default partition under the correlation id
    // event-1.
    ObjectStore<X509Certificate> certificates = objectStores.getDefaultPartition();
    assertTrue(certificates.contains("event-1"));
    // The encryption config names no key store, yet the result must decrypt with the server key,
    // so the encryption key is expected to come from the certificate kept under event-1.
    String response = apply(SOAP11, "SOAP_11", Map.of("encryptionConfig", Map.of()));
    assertTrue(validate(response, "SOAP_11", Map.of("decryptionConfig", Map.of("keystore-config", keyStore))).contains("ACME"));
    // Completing the flow is expected to remove the kept certificate.
    flow.complete();
    assertFalse(certificates.contains("event-1"));
  }

  @Test
  void validateWssRefusesMissingAlteredOrExpiredSecurity() throws Throwable {
    // A timestamp with a lifetime of 1, which the 1500 ms sleep below lets run out.
    String timestamped = apply(SOAP11, "SOAP_11", Map.of("outboundTimestampConfig", Map.of("timeToLive", "1")));
    // A timestamp alone is refused when signature verification is configured.
    assertThrows(WssSecurityException.class, () -> validate(timestamped, "SOAP_11",
        Map.of("verifySignatureConfig", Map.of("truststore-config", trustStore))));
    // A bare envelope with no security header is refused when a timestamp is required.
    assertThrows(WssSecurityException.class, () -> validate(SOAP11, "SOAP_11", Map.of("timestampConfig", Map.of())));

    String signed = apply(SOAP11, "SOAP_11", Map.of("signatureConfig", Map.of("keystore-config", keyStore)));
    // Changing the signed body breaks its digest, so verification must fail.
    assertThrows(WssSecurityException.class, () -> validate(signed.replace("ACME", "EVIL"), "SOAP_11",
        Map.of("verifySignatureConfig", Map.of("truststore-config", trustStore))));

    Thread.sleep(1500);
    // The same message now fails only on age, since timestamp checking is the only check
    // configured.
    assertThrows(WssSecurityException.class, () -> validate(timestamped, "SOAP_11", Map.of("timestampConfig", Map.of())));
  }

  /**
   * Parses SOAP11 namespace-aware, which WSS4J needs to find the envelope elements, inserts an
   * empty Security header, lets the writer add tokens, and serialises the document with an
   * identity transform.
   */
  private static String withHeader(HeaderWriter writer) throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(SOAP11.getBytes(StandardCharsets.UTF_8)));
    WSSecHeader header = new WSSecHeader(document);
    header.insertSecurityHeader();
    writer.write(header);
    java.io.StringWriter out = new java.io.StringWriter();
    javax.xml.transform.TransformerFactory.newInstance().newTransformer()
        .transform(new javax.xml.transform.dom.DOMSource(document), new javax.xml.transform.stream.StreamResult(out));
    return out.toString();
  }

  /**
   * Functional interface so the lambdas below may throw checked exceptions, which
   * java.util.function types do not allow.
   */
  interface HeaderWriter {
    void write(WSSecHeader header) throws Exception;
  }

  /**
   * The password is sent as plain text, and a nonce is added so replay detection can be tested.
   */
  private static String usernameToken(String user, String password) throws Exception {
    return withHeader(header -> {
      WSSecUsernameToken token = new WSSecUsernameToken(header);
      token.setPasswordType(WSConstants.PASSWORD_TEXT);
      token.setUserInfo(user, password);
      token.addNonce();
      token.build();
    });
  }

  @Test
  void validateWssChecksUsernameTokensWithCredentialsAndLdap() throws Throwable {
    // Created but not started, the credentials object goes into the inbound configuration map as
    // an object.
    CredentialsConfig credentials = host.create(CredentialsConfig.class, Map.of("username", "alice", "password", "wonder"));
    Map<String, Object> byCredentials = Map.of("usernameConfig", Map.of("authenticateUserConfig", credentials));
    assertTrue(validate(usernameToken("alice", "wonder"), "SOAP_11", byCredentials).contains("ACME"));
    assertThrows(WssSecurityException.class, () -> validate(usernameToken("alice", "wrong"), "SOAP_11", byCredentials));
    // Started once and reused, so the second validation of the same token sees its nonce again and
    // is refused as a replay.
    WssInboundConfig checkingNonces = host.start(WssInboundConfig.class,
        Map.of("usernameConfig", Map.of("authenticateUserConfig", credentials, "checkNonce", "true")));
    String token = usernameToken("alice", "wonder");
    assertTrue(validate(token, "SOAP_11", checkingNonces).contains("ACME"));
    assertThrows(WssSecurityException.class, () -> validate(token, "SOAP_11", checkingNonces), "a replayed nonce");

    InMemoryDirectoryServerConfig directory = new InMemoryDirectoryServerConfig("dc=example,dc=com");
    directory.addAdditionalBindCredentials("cn=admin,dc=example,dc=com", "admin-secret");
    // Port 0 lets the listener take any free loopback port; the real port is read back for the
    // provider URL.
    directory.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", java.net.InetAddress.getLoopbackAddress(), 0, null));
    InMemoryDirectoryServer ldap = new InMemoryDirectoryServer(directory);
    ldap.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
    ldap.add("dn: ou=people,dc=example,dc=com", "objectClass: organizationalUnit", "ou: people");
    // Bob, with password builder, is the only user; the admin entry exists only as bind
    // credentials for the search.
    ldap.add("dn: uid=bob,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: bob", "cn: Bob", "sn: B",
        "userPassword: builder");
    ldap.startListening();
    try {
      // Binds as admin, searches ou=people below the URL's base for the entry whose uid matches
      // the token's user, and checks the password against it.
      Map<String, Object> byLdap = Map.of("usernameConfig", Map.of("authenticateUserConfig",
          host.create(com.garletia.modules.wss.api.inbound.LDAPConfig.class, Map.of("providerUrl",
              "ldap://127.0.0.1:" + ldap.getListenPort() + "/dc=example,dc=com", "userDn", "cn=admin,dc=example,dc=com",
              "password", "admin-secret", "searchBase", "ou=people", "searchFilter", "(uid={0})", "searchInSubtree", "true"))));
      assertTrue(validate(usernameToken("bob", "builder"), "SOAP_11", byLdap).contains("ACME"));
      assertThrows(WssSecurityException.class, () -> validate(usernameToken("bob", "wrong"), "SOAP_11", byLdap));
    } finally {
      // In finally, so the listener stops even when an assertion fails.
      ldap.shutDown(true);
    }
  }

  @Test
  void validateWssAcceptsASenderVouchesSamlAssertion() throws Throwable {
    // A SAML 2.0 assertion whose subject is confirmed by sender vouches, signed with the server
    // key from @BeforeAll.
    String saml = withHeader(header -> {
      SAMLCallback callback = new SAMLCallback();
      callback.setSamlVersion(Version.SAML_20);
      callback.setIssuer("https://idp.example.org");
      callback.setSubject(new SubjectBean("alice", null, "urn:oasis:names:tc:SAML:2.0:cm:sender-vouches"));
      WSSecSignatureSAML signature = new WSSecSignatureSAML(header);
      // A direct reference puts the certificate itself into the header, so the verifier can check
      // it against the trust store.
      signature.setKeyIdentifierType(WSConstants.BST_DIRECT_REFERENCE);
      Properties merlin = new Properties();
      // Merlin reads the same key store file that the other tests use.
      merlin.put("org.apache.wss4j.crypto.merlin.keystore.file", keyStore.get("path"));
      merlin.put("org.apache.wss4j.crypto.merlin.keystore.password", "changeit");
      signature.build(null, new SamlAssertionWrapper(callback), new Merlin(merlin, null, null), "server", "changeit");
    });
    Map<String, Object> verifySignature = Map.of("truststore-config", trustStore);
    assertTrue(validate(saml, "SOAP_11", Map.of("verifySignatureConfig", verifySignature, "verifySamlConfig",
        Map.of("samlVersion", "SAML20", "requiredSubjectConfirmationMethod", "SENDER_VOUCHES"))).contains("ACME"));
    assertThrows(WssSecurityException.class, () -> validate(saml, "SOAP_11", Map.of("verifySignatureConfig", verifySignature,
        "verifySamlConfig", Map.of("samlVersion", "SAML20", "requiredSubjectConfirmationMethod", "HOLDER_OF_KEY"))));
  }
}

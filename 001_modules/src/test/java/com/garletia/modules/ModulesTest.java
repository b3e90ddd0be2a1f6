/*
 * Drives the wsdl and soapFault functions through an ElHost and checks what they return. The wsdl
 * tests look at the target namespace, the service, its preferred port and the host, path and port
 * of each SOAP address, including a file location whose path holds a space. The soapFault tests
 * check that the fault follows the SOAP version of the message, that fault codes map to each
 * version's names and that the fault text is escaped. They also check that wrong argument lists
 * are refused.
 */
package com.garletia.modules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.garletia.modules.wsdl.WSDLDefinitionContext;
import com.garletia.modules.wsdl.WSDLPortContext;
import com.garletia.modules.wsdl.WSDLSOAPAddressContext;
import com.garletia.modules.wsdl.WSDLServiceContext;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.ElHost;

class ModulesTest
{
    /**
     * Minimal envelopes that differ only in their envelope namespace, so the namespace alone
     * decides which fault version soapFault builds.
     */
    private static final String SOAP11 = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body/></s:Envelope>";
    private static final String SOAP12 = "<e:Envelope xmlns:e=\"http://www.w3.org/2003/05/soap-envelope\"><e:Body/></e:Envelope>";

    /**
     * JUnit 5 creates a new test instance for each test method by default, so each test gets its
     * own host.
     */
    private final ElHost host = new ElHost();

    ModulesTest() throws Exception
    {
    }

    @Test
    void wsdlDescribesServicesPortsAndAddresses() throws Exception
    {
        WSDLDefinitionContext wsdl = (WSDLDefinitionContext) host.call("wsdl", null, "stock.wsdl");
        assertEquals("http://example.org/stock", wsdl.getTargetNamespace());
        WSDLServiceContext service = wsdl.getServices().get(0);
        assertEquals("StockService", service.getName());
        assertEquals("Stock12Port", service.getPreferredPort().getName());
        for (WSDLPortContext port : service.getPorts())
        {
            WSDLSOAPAddressContext address = port.getAddresses().get(0);
            assertEquals("stock.example.org", address.getHost());
            if (port.getName().equals("Stock11Port"))
            {
                // The port comes back as a string, so "80" is compared as text, and the expected
                // path has no host or scheme.
                assertEquals(List.of("/quote", "80"), List.of(address.getPath(), address.getPort()));
            }
            else
            {
                assertEquals(List.of("/v2/quote", "8443"), List.of(address.getPath(), address.getPort()));
            }
        }
    }

    @Test
    void wsdlReadsAFileWhosePathHoldsASpace(@TempDir Path folder) throws Exception
    {
        // The folder name holds a space, which Path.toUri writes as %20, so wsdl receives a
        // percent-encoded file URI rather than a plain path.
        Path file = Files.createDirectory(folder.resolve("my services")).resolve("stock.wsdl");
        Files.copy(getClass().getResourceAsStream("/stock.wsdl"), file);
        WSDLDefinitionContext wsdl = (WSDLDefinitionContext) host.call("wsdl", null, file.toUri().toString());
        assertEquals("StockService", wsdl.getServices().get(0).getName());
    }

    @Test
    void soapFaultFollowsTheMessageVersion()
    {
        // A JSON fault string with error and description fields becomes "error: description", and
        // the angle brackets are escaped for XML.
        String fault11 = (String) host.call("soapFault", SOAP11, "client", "{\"error\":\"Bad\",\"description\":\"no <quote>\"}");
        assertTrue(fault11.contains("http://schemas.xmlsoap.org/soap/envelope/"), fault11);
        assertTrue(fault11.contains("Client</faultcode>") && fault11.contains("<faultstring>Bad: no &lt;quote&gt;</faultstring>"), fault11);

        // For SOAP 1.2 the "server" code becomes Receiver, and the text carries an xml:lang of
        // en-US.
        String fault12 = (String) host.call("soapFault", SOAP12, "server", "down");
        assertTrue(fault12.contains("http://www.w3.org/2003/05/soap-envelope"), fault12);
        assertTrue(fault12.contains("Receiver</env:Value>") && fault12.contains("xml:lang=\"en-US\">down</env:Text>"), fault12);

        // "500" is valid JSON but not an object with error and description fields, and it comes
        // out as the fault string unchanged.
        String fault500 = (String) host.call("soapFault", SOAP11, "server", "500");
        assertTrue(fault500.contains("<faultstring>500</faultstring>"), fault500);
    }

    @Test
    void soapFaultRefusesWrongArguments()
    {
        // Each call breaks one rule: the fault string is missing, the fault code is capitalised,
        // or the wsdl location is not a string.
        assertThrows(IllegalArgumentException.class, () -> host.call("soapFault", SOAP11, "client"));
        assertThrows(IllegalArgumentException.class, () -> host.call("soapFault", SOAP11, "Client", "x"));
        assertThrows(IllegalArgumentException.class, () -> host.call("wsdl", null, 1));
    }
}

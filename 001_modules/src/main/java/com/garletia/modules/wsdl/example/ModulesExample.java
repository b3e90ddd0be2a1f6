package com.garletia.modules.wsdl.example;

import java.nio.file.Files;
import java.nio.file.Path;

import com.garletia.modules.wsdl.WSDLDefinitionContext;
import com.garletia.modules.wsdl.WSDLPortContext;
import com.garletia.modules.wsdl.WSDLSOAPAddressContext;
import com.garletia.modules.wsdl.WSDLServiceContext;

import stubs.ElHost;

/**
 * Example: loads the registered extension into the stand-in host, then prints what wsdl(location) finds in a WSDL
 * file and the fault that soapFault(faultCode, faultString) builds for a SOAP message.
 * Arguments: WSDL file, SOAP message file, fault code (client|server), fault string.
 */
public class ModulesExample
{
    public static void main(String[] args) throws Exception
    {
        ElHost host = new ElHost();
        WSDLDefinitionContext wsdl = (WSDLDefinitionContext) host.call("wsdl", null, Path.of(args[0]).toUri().toString());
        System.out.println("targetNamespace: " + wsdl.getTargetNamespace());
        for (WSDLServiceContext service : wsdl.getServices())
        {
            System.out.println("service " + service.getName() + ", preferred port " + service.getPreferredPort().getName());
            for (WSDLPortContext port : service.getPorts())
            {
                for (WSDLSOAPAddressContext address : port.getAddresses())
                {
                    System.out.println("  port " + port.getName() + ": " + address.getLocation() + " host " + address.getHost()
                            + " path " + address.getPath() + " port " + address.getPort());
                }
            }
        }
        String message = Files.readString(Path.of(args[1]));
        System.out.println(host.call("soapFault", message, args[2], args[3]));
    }
}

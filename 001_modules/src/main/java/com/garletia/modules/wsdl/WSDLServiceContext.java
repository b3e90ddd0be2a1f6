/*
 * Wraps a WSDL service for expression use, giving its local name, all its ports, and a preferred
 * port chosen by SOAP address type. getPreferredPort favours SOAP 1.2 ports and throws when no
 * port has a SOAP address.
 */
package com.garletia.modules.wsdl;

import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.wsdl.Port;
import javax.wsdl.Service;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.wsdl.extensions.soap12.SOAP12Address;

public class WSDLServiceContext {

	private final Service service;

	public WSDLServiceContext(Service service)
	{
		this.service = service;
	}
	
	public String getName()
	{
		return service.getQName().getLocalPart();
	}

	/**
	 * A lazy view over a snapshot of the ports; each element read creates a new WSDLPortContext.
	 */
	public List<WSDLPortContext> getPorts()
	{
		return Lists.transform(new ArrayList<Port>(service.getPorts().values()), new Function<Port, WSDLPortContext>()
		{
			@Override
			public WSDLPortContext apply(Port input)
			{
				return new WSDLPortContext(input);
			}});
	}

	/**
	 * SOAP 1.2 ports go to the front of the list and SOAP 1.1 ports to the end. The result is
	 * therefore the last SOAP 1.2 port in iteration order, or else the first SOAP 1.1 port. For
	 * example, ports A (1.1), B (1.2) and C (1.2) give the list C, B, A and return C. A port with
	 * both address types is added twice.
	 */
	public WSDLPortContext getPreferredPort() throws Exception{
		Iterator iterator = service.getPorts().values().iterator();
		List<Port> ports = new ArrayList<Port>();
		while(iterator.hasNext())
		{
			Port port = (Port)iterator.next();
			List<ExtensibilityElement> extensibilityElements = port.getExtensibilityElements();
			for(ExtensibilityElement extElement : extensibilityElements)
			{
				if (extElement instanceof SOAPAddress)
				{
					ports.add(port);
				}
				else if (extElement instanceof SOAP12Address)
				{
					// favor SOAP 1.2 over SOAP 1.1
					ports.add(0, port);
				}
			}
		}

		// Ports without a SOAP address never enter the list, so a service that has only other
		// address types ends here.
		if (ports.size() == 0) {
			throw new Exception("The WSDL given does not have any port available to be proxied");
		}

		return new WSDLPortContext(ports.get(0));
	}
}

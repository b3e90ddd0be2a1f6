/*
 * Wraps a WSDL port for expression use. It exposes the port's name and binding, plus the SOAP 1.1
 * and 1.2 addresses among its extensibility elements as WSDLSOAPAddressContext objects.
 */
package com.garletia.modules.wsdl;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import javax.wsdl.Port;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.wsdl.extensions.soap12.SOAP12Address;

public class WSDLPortContext
{

	private final Port port;

	public WSDLPortContext(Port port)
	{
		this.port = port;
	}

	public String getName()
	{
		return port.getName();
	}

	/**
	 * A new wrapper is made on each call.
	 */
	public WSDLBindingContext getBinding()
	{
		return new WSDLBindingContext(port.getBinding());
	}

	/**
	 * Drops every element that is not a SOAP 1.1 or 1.2 address and copies the rest in their
	 * original order. They are then mapped lazily, so each read makes a new wrapper. A port with
	 * no SOAP address yields an empty list.
	 */
	public List<WSDLSOAPAddressContext> getAddresses()
	{
		ArrayList<ExtensibilityElement> extensibilityElements = Lists.newArrayList(Iterables.filter(port.getExtensibilityElements(), new Predicate<ExtensibilityElement>()
		{
			@Override
			public boolean apply(ExtensibilityElement input)
			{
				if (input instanceof SOAPAddress || input instanceof SOAP12Address)
				{
					return true;
				}
				return false;
			}
		}));

		return Lists.transform(extensibilityElements, new Function<ExtensibilityElement, WSDLSOAPAddressContext>()
		{
			@Override
			public WSDLSOAPAddressContext apply(ExtensibilityElement input)
			{
				// The else branch is reached only by SOAP12Address, since the filter admitted just
				// these two types.
				if (input instanceof SOAPAddress)
				{
					return new WSDLSOAPAddressContext(((SOAPAddress) input).getLocationURI());
				}
				else
				{
					return new WSDLSOAPAddressContext(((SOAP12Address) input).getLocationURI());
				}
			}
		});
	}
}

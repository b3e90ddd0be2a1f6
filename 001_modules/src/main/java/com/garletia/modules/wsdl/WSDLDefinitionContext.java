/*
 * Wraps a parsed WSDL definition for expression use, exposing its target namespace and its
 * services as WSDLServiceContext objects.
 */
package com.garletia.modules.wsdl;

import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import javax.wsdl.Definition;
import javax.wsdl.Service;

public class WSDLDefinitionContext {

	private final Definition def;

	public WSDLDefinitionContext(Definition def)
	{
		this.def = def;
	}

	public String getTargetNamespace()
	{
		return def.getTargetNamespace();
	}

	/**
	 * The services are copied into a list at call time, in the map's iteration order.
	 * Lists.transform returns a lazy view, so each element read builds a fresh wrapper.
	 */
	public List<WSDLServiceContext> getServices()
	{
		return Lists.transform(new ArrayList<Service>(def.getServices().values()), new Function<Service, WSDLServiceContext>()
		{
			@Override
			public WSDLServiceContext apply(Service input)
			{
				return new WSDLServiceContext(input);
			}});
	}
}

/*
 * Wraps a WSDL binding, held in a final field that the constructor sets.
 */
package com.garletia.modules.wsdl;

import javax.wsdl.Binding;

public class WSDLBindingContext {

	private final Binding binding;

 	public WSDLBindingContext(Binding binding)
 	{
 		this.binding = binding;
 	}
}

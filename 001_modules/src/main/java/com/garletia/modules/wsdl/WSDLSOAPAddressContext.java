/*
 * Parses a SOAP address location into a URI and exposes its full text, host, path and port,
 * supplying a default port from the scheme when the URI has none.
 */
package com.garletia.modules.wsdl;

import java.net.URI;

public class WSDLSOAPAddressContext {

	private static final String DEFAULT_HTTP_PORT = "80";
	private static final String DEFAULT_HTTPS_PORT = "443";
	
	private final URI location;

 	/**
 	 * URI.create throws IllegalArgumentException if the location is not a valid URI.
 	 */
 	public WSDLSOAPAddressContext(String locationURI)
 	{
 		this.location = URI.create(locationURI);
 	}
 	
 	public String getLocation()
 	{
 		return location.toString();
 	}
 	
 	public String getHost()
 	{
 		return location.getHost();
 	}

 	public String getPath()
 	{
 		return location.getPath();
 	}
 	
 	public String getPort()
 	{
 		int port = location.getPort();
 		if(port < 0)
 		{
 			if(location.getScheme() != null && location.getScheme().equalsIgnoreCase("https"))
 			{
 				return DEFAULT_HTTPS_PORT;
 			}
 			else
 			{
 				return DEFAULT_HTTP_PORT;
 			}
 		}
 		return String.valueOf(port);
 	}
}

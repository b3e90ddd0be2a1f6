/*
 * Implements the wsdl(location) expression function, which loads and parses a WSDL document and
 * returns it wrapped in WSDLDefinitionContext. Parsed definitions sit in a small Guava cache keyed
 * by the exact location string, so repeat calls within the expiry time reuse one parse. The loader
 * resolves the location through Spring's resource loader, using Mule's execution class loader.
 */
package com.garletia.modules.wsdl;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.io.IOException;
import java.net.URI;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.wsdl.Definition;
import javax.wsdl.WSDLException;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;

import org.mule.api.MuleContext;
import org.mule.api.el.ExpressionLanguageContext;
import org.mule.api.el.ExpressionLanguageFunction;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;
import org.xml.sax.InputSource;

public class WSDLExpressionLanguageFunction implements ExpressionLanguageFunction {

	public static final String FUNCTION_NAME = "wsdl";
	private final MuleContext muleContext;
	/**
	 * Built once by the constructor and shared by every call on this instance.
	 */
	private LoadingCache<String, Definition> wsdlCache;

	public WSDLExpressionLanguageFunction(MuleContext muleContext)
	{
		this.muleContext = muleContext;
		initializeCache();
	}

	@Override
	public Object call(Object[] params, ExpressionLanguageContext context) 
	{
		// Only the first argument is read; any further ones are ignored.
		if(params.length == 0)
		{
			throw new IllegalArgumentException("The wsdl must receive one argument");
		}
		
		if(!(params[0] instanceof String))
		{
			throw new IllegalArgumentException("The first parameter of the wsdl function must be a string");
		}
		
		try 
		{
			// The key is the string as given, so "a.wsdl" and "classpath:a.wsdl" are cached
			// separately even if they name the same document.
			return new WSDLDefinitionContext(wsdlCache.get((String) params[0]));
		} 
		catch (ExecutionException e) 
		{
			throw new RuntimeException(e);
		}
	}

	private void initializeCache() 
	{
		// Holds at most 10 definitions and drops each one 10 minutes after it was loaded, so a
		// changed document is read again within that time.
		this.wsdlCache = CacheBuilder.newBuilder()
					.maximumSize(10)
					.expireAfterWrite(10, TimeUnit.MINUTES)
					.<String,Definition>build(
					    new CacheLoader<String,Definition>() 
					    {
					      @Override
					      public Definition load(String wsdl) 
					      {
					    	// DefaultResourceLoader accepts "classpath:" locations and URLs; plain
					    	// paths are resolved on the class path.
					    	Resource resource = new DefaultResourceLoader(muleContext.getExecutionClassLoader()).getResource(wsdl);
						  
					    	try 
					    	{
					    		// Non-file resources keep the original string as their base URI,
					    		// for example "classpath:svc.wsdl", and relative imports resolve
					    		// against it.
					    		String wsdlLocation = wsdl;
					    		// File resources use their file URI as the document base URI,
					    		// against which relative imports are resolved.
					    		if(resource.getURI() != null && "file".equals(resource.getURI().getScheme()))
					    		{
					    			wsdlLocation = resource.getFile().toURI().toString();
					    		}
							    		
					    		// URI.create throws IllegalArgumentException for a malformed
					    		// location, such as one with unencoded spaces.
					    		URI wsdlUri = URI.create(wsdlLocation);
					    		
					    		WSDLReader wsdlReader = WSDLFactory.newInstance().newWSDLReader();
					    		
					    		// The content comes from the resource stream; the URI string
					    		// serves only as the base for resolving imports.
					    		return wsdlReader.readWSDL(wsdlUri.toString(), new InputSource(resource.getInputStream()));
							} 
					    	catch (WSDLException e) 
					    	{
								throw new RuntimeException(e);
							} 
					    	catch (IOException e) 
					    	{
								throw new RuntimeException(e);
							}
					      }
					    });
	}
}

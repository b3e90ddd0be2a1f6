/*
 * Turns RAML locations into Spring resources: null or classpath-prefixed locations use default
 * Spring resolution, and others are tried as URLs first.
 */
package com.garletia.modules.raml;

import java.net.MalformedURLException;
import java.net.URL;

import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;

public class RamlResourceLoader extends DefaultResourceLoader
{
    public RamlResourceLoader()
    {
        super();
    }

    public RamlResourceLoader(ClassLoader classLoader)
    {
        super(classLoader);
    }

    @Override
    public Resource getResource(String ramlLocation)
    {
        if (ramlLocation == null || ramlLocation.startsWith("classpath:"))
        {
            return super.getResource(ramlLocation);
        }
        try
        {
            return new RamlUrlResource(new URL(ramlLocation));
        }
        catch (MalformedURLException ex)
        {
            //fall back to getting a ClassPathResource
            return super.getResource(ramlLocation);
        }
    }
}

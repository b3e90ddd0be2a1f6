package com.garletia.modules.raml;

import java.net.URL;

import org.springframework.core.io.UrlResource;

/**
 * A RAML document at a URL location.
 */
public class RamlUrlResource extends UrlResource
{
    public RamlUrlResource(URL url)
    {
        super(url);
    }
}

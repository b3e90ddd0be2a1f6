// Stand-in for the RAML parser's document model (no registry serves it): what a RAML document says at its top
// level, and its resources.
package org.tellanor.model;

import java.util.Map;

public class Raml
{
    private final String title;
    private final String version;
    private final String baseUri;
    private final Map<String, Resource> resources;

    public Raml(String title, String version, String baseUri, Map<String, Resource> resources)
    {
        this.title = title;
        this.version = version;
        this.baseUri = baseUri;
        this.resources = resources;
    }

    public String getTitle()
    {
        return title;
    }

    public String getVersion()
    {
        return version;
    }

    public String getBaseUri()
    {
        return baseUri;
    }

    public Map<String, Resource> getResources()
    {
        return resources;
    }
}

// Stand-in for the RAML parser's resource model: a relative URI with its actions (HTTP methods) and nested resources.
package org.tellanor.model;

import java.util.List;
import java.util.Map;

public class Resource
{
    private final String relativeUri;
    private final List<String> actions;
    private final Map<String, Resource> resources;

    public Resource(String relativeUri, List<String> actions, Map<String, Resource> resources)
    {
        this.relativeUri = relativeUri;
        this.actions = actions;
        this.resources = resources;
    }

    public List<String> getActions()
    {
        return actions;
    }

    public Map<String, Resource> getResources()
    {
        return resources;
    }

    @Override
    public String toString()
    {
        return relativeUri + " " + actions + (resources.isEmpty() ? "" : " " + resources.values());
    }
}

// Stand-in for the host's ConfigurationDeclarer: a declared configuration and its parameter groups.
package org.mule.runtime.api.meta.model.declaration.fluent;

import java.util.LinkedHashMap;
import java.util.Map;

import org.mule.runtime.api.meta.model.stereotype.StereotypeModel;

public class ConfigurationDeclarer
{
    private final String name;
    private final Map<String, ParameterGroupDeclarer> groups = new LinkedHashMap<>();

    ConfigurationDeclarer(String name)
    {
        this.name = name;
    }

    /**
     * The stereotype is dropped in this stub, while the host's declarer records it on the
     * configuration.
     */
    public ConfigurationDeclarer withStereotype(StereotypeModel stereotype)
    {
        return this;
    }

    public ParameterGroupDeclarer onParameterGroup(String groupName)
    {
        return groups.computeIfAbsent(groupName, n -> new ParameterGroupDeclarer());
    }

    public String getName()
    {
        return name;
    }

    public Map<String, ParameterGroupDeclarer> getParameterGroups()
    {
        return groups;
    }
}

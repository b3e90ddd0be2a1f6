// Stand-in for the host's ExtensionDeclarer: records the extension model that a loading delegate declares.
package org.mule.runtime.api.meta.model.declaration.fluent;

import java.util.ArrayList;
import java.util.List;

import org.mule.runtime.api.meta.Category;

public class ExtensionDeclarer
{
    private String name;
    private final List<ConfigurationDeclarer> configs = new ArrayList<>();

    public ExtensionDeclarer named(String name)
    {
        this.name = name;
        return this;
    }

    /**
     * This setter and the next three ignore their argument here, while the host's declarer records
     * description, category, version and vendor.
     */
    public ExtensionDeclarer describedAs(String description)
    {
        return this;
    }

    public ExtensionDeclarer withCategory(Category category)
    {
        return this;
    }

    public ExtensionDeclarer onVersion(String version)
    {
        return this;
    }

    public ExtensionDeclarer fromVendor(String vendor)
    {
        return this;
    }

    public ConfigurationDeclarer withConfig(String configName)
    {
        ConfigurationDeclarer config = new ConfigurationDeclarer(configName);
        configs.add(config);
        return config;
    }

    public String getName()
    {
        return name;
    }

    public List<ConfigurationDeclarer> getConfigs()
    {
        return configs;
    }
}

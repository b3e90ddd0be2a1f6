// Stand-in for the RAML parser (no registry serves it): reads the YAML document with SnakeYAML and builds a Raml
// from its title, version, baseUri and resources ("/..." keys, nested), each with its HTTP methods.
package org.tellanor.parser.visitor;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.tellanor.model.Raml;
import org.tellanor.model.Resource;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public class RamlDocumentBuilder
{
    private static final List<String> METHODS = List.of("get", "post", "put", "delete", "patch", "head", "options");

    public Raml build(InputStream content, String resourceLocation)
    {
        Object document = new Yaml(new SafeConstructor(new LoaderOptions())).load(content);
        if (!(document instanceof Map))
        {
            throw new IllegalArgumentException("Not a RAML document: " + resourceLocation);
        }
        Map<?, ?> root = (Map<?, ?>) document;
        return new Raml(text(root.get("title")), text(root.get("version")), text(root.get("baseUri")), resources(root));
    }

    private static Map<String, Resource> resources(Map<?, ?> node)
    {
        Map<String, Resource> resources = new LinkedHashMap<>();
        node.forEach((key, value) -> {
            String name = String.valueOf(key);
            if (name.startsWith("/"))
            {
                Map<?, ?> body = value instanceof Map ? (Map<?, ?>) value : Map.of();
                List<String> actions = new ArrayList<>();
                body.keySet().forEach(k -> {
                    if (METHODS.contains(String.valueOf(k)))
                    {
                        actions.add(String.valueOf(k));
                    }
                });
                resources.put(name, new Resource(name, actions, resources(body)));
            }
        });
        return resources;
    }

    private static String text(Object value)
    {
        return value == null ? null : String.valueOf(value);
    }
}

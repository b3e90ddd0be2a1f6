// Stand-in for the RAML parser (no registry serves it): reads the YAML document with SnakeYAML and builds a Raml
// from its title, version, baseUri and resources ("/..." keys, nested), each with its HTTP methods. Scalars stay as
// written; "!include name" is resolved against the document's location (a URL, else a class path resource): a RAML
// or YAML file is read as YAML, any other as text.
package org.tellanor.parser.visitor;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.tellanor.model.Raml;
import org.tellanor.model.Resource;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.AbstractConstruct;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.ScalarNode;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;
import org.yaml.snakeyaml.resolver.Resolver;

public class RamlDocumentBuilder
{
    private static final List<String> METHODS = List.of("get", "post", "put", "delete", "patch", "head", "options");

    public Raml build(InputStream content, String resourceLocation)
    {
        Object document = yaml(resourceLocation).load(content);
        if (!(document instanceof Map))
        {
            throw new IllegalArgumentException("Not a RAML document: " + resourceLocation);
        }
        Map<?, ?> root = (Map<?, ?>) document;
        return new Raml(text(root.get("title")), text(root.get("version")), text(root.get("baseUri")), resources(root));
    }

    private static Yaml yaml(String location)
    {
        LoaderOptions options = new LoaderOptions();
        return new Yaml(new IncludeConstructor(options, location), new Representer(new DumperOptions()), new DumperOptions(), options,
                new PlainResolver());
    }

    private static InputStream open(String location) throws IOException
    {
        try
        {
            return new URL(location).openStream();
        }
        catch (MalformedURLException e)
        {
            InputStream resource = Thread.currentThread().getContextClassLoader().getResourceAsStream(location);
            if (resource == null)
            {
                throw new FileNotFoundException(location);
            }
            return resource;
        }
    }

    private static String resolve(String location, String name)
    {
        try
        {
            return new URL(new URL(location), name).toString();
        }
        catch (MalformedURLException e)
        {
            return location.substring(0, location.lastIndexOf('/') + 1) + name;
        }
    }

    /** Resolves only nulls, so that numbers, booleans and dates stay text as written. */
    private static class PlainResolver extends Resolver
    {
        @Override
        protected void addImplicitResolvers()
        {
            addImplicitResolver(Tag.NULL, NULL, "~nN\0");
            addImplicitResolver(Tag.NULL, EMPTY, null);
        }
    }

    private static class IncludeConstructor extends SafeConstructor
    {
        IncludeConstructor(LoaderOptions options, String location)
        {
            super(options);
            yamlConstructors.put(new Tag("!include"), new AbstractConstruct()
            {
                @Override
                public Object construct(Node node)
                {
                    String name = constructScalar((ScalarNode) node).trim();
                    String included = resolve(location, name);
                    try (InputStream content = open(included))
                    {
                        return name.matches(".*\\.(raml|yaml|yml)") ? yaml(included).load(content)
                                : new String(content.readAllBytes(), StandardCharsets.UTF_8);
                    }
                    catch (IOException e)
                    {
                        throw new IllegalArgumentException("Cannot include " + included, e);
                    }
                }
            });
        }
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

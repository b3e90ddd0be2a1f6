// Stand-in for the host's part with configuration-properties providers: finds the factory for an element through
// META-INF/services, hands it the element's parameters as a ComponentAst and creates the provider; and declares an
// extension's model through the loading delegate that its META-INF/mule-artifact.json names.
package stubs;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.mule.runtime.api.component.ComponentIdentifier;
import org.mule.runtime.api.meta.model.declaration.fluent.ExtensionDeclarer;
import org.mule.runtime.ast.api.ComponentAst;
import org.mule.runtime.ast.api.ComponentParameterAst;
import org.mule.runtime.extension.api.loader.ExtensionLoadingDelegate;
import org.mule.runtime.properties.api.ConfigurationPropertiesProvider;
import org.mule.runtime.properties.api.ConfigurationPropertiesProviderFactory;

public class PropertiesHost
{
    private static final Pattern LOADER_TYPE = Pattern.compile("\"extensionModelLoaderDescriptor\".*?\"type\"\\s*:\\s*\"([^\"]+)\"", Pattern.DOTALL);

    /** The provider for the element namespace:name with the given raw parameter values. */
    public static ConfigurationPropertiesProvider provider(String namespace, String name, Map<String, String> parameters)
    {
        for (ConfigurationPropertiesProviderFactory factory : ServiceLoader.load(ConfigurationPropertiesProviderFactory.class))
        {
            ComponentIdentifier identifier = factory.getSupportedComponentIdentifier();
            if (identifier.getNamespace().equals(namespace) && identifier.getName().equals(name))
            {
                ComponentAst element = () -> parameters.entrySet().stream().map(PropertiesHost::parameter).collect(Collectors.toList());
                return factory.createProvider(element, value -> value, null);
            }
        }
        throw new IllegalArgumentException("No properties provider for " + namespace + ":" + name);
    }

    /** The extension model declared by the loading delegate that META-INF/mule-artifact.json names. */
    public static ExtensionDeclarer declare() throws Exception
    {
        String descriptor;
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream("META-INF/mule-artifact.json"))
        {
            descriptor = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher type = LOADER_TYPE.matcher(descriptor);
        if (!type.find())
        {
            throw new IllegalStateException("mule-artifact.json names no extensionModelLoaderDescriptor type");
        }
        ExtensionDeclarer declarer = new ExtensionDeclarer();
        ((ExtensionLoadingDelegate) Class.forName(type.group(1)).getDeclaredConstructor().newInstance()).accept(declarer, null);
        return declarer;
    }

    private static ComponentParameterAst parameter(Map.Entry<String, String> entry)
    {
        return new ComponentParameterAst()
        {
            @Override
            public org.mule.runtime.api.meta.model.parameter.ParameterModel getModel()
            {
                return entry::getKey;
            }

            @Override
            public String getRawValue()
            {
                return entry.getValue();
            }
        };
    }
}

/*
 * Implements the raml expression-language function: it checks for a single string argument,
 * resolves it through a RamlResourceLoader on the Mule context's execution class loader, and
 * returns what RamlDocumentBuilder builds from that resource's stream.
 */
package com.garletia.modules.raml;

import java.io.IOException;

import org.mule.api.MuleContext;
import org.mule.api.el.ExpressionLanguageContext;
import org.mule.api.el.ExpressionLanguageFunction;
import org.raml.parser.visitor.RamlDocumentBuilder;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;

public class RAMLExpressionLanguageFunction implements ExpressionLanguageFunction
{

    public static final String FUNCTION_NAME = "raml";

    private final MuleContext muleContext;

    public RAMLExpressionLanguageFunction(MuleContext muleContext)
    {
        this.muleContext = muleContext;
    }

    @Override
    public Object call(Object[] params, ExpressionLanguageContext context)
    {
        // Exactly one argument is accepted, so raml() or raml('a','b') fail here before anything
        // is loaded.
        if (params.length != 1)
        {
            throw new IllegalArgumentException("The raml must receive one argument");
        }
        if (!(params[0] instanceof String))
        {
            throw new IllegalArgumentException("The first parameter of the raml function must be a string");
        }
        String ramlLocation = (String) params[0];

        // A new loader is made on every call, using the execution class loader for classpath
        // lookups.
        ResourceLoader resourceLoader = new RamlResourceLoader(muleContext.getExecutionClassLoader());

        // The lookup uses the location before the prefix is stripped below, so
        // 'classpath:api.raml' loads through the loader while the builder receives 'api.raml'.
        Resource ramlResource = resourceLoader.getResource(ramlLocation);

        //RAML DocumentBuilder doesn't support classpath prefix
        if (ramlLocation.startsWith("classpath:"))
        {
            ramlLocation = ramlLocation.substring("classpath:".length());
        }

        try
        {
            RamlDocumentBuilder ramlDocumentBuilder = new RamlDocumentBuilder();
            return ramlDocumentBuilder.build(ramlResource.getInputStream(), ramlLocation);
        }
        catch (IOException e)
        {
            // An IOException, such as from opening the resource stream, is rethrown unchecked
            // because call declares no checked exceptions.
            throw new RuntimeException(e);
        }
    }
}

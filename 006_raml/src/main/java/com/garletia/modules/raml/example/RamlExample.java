package com.garletia.modules.raml.example;

import org.raml.model.Raml;

import stubs.ElHost;

/**
 * Example: loads the registered extension into the stand-in host and prints what raml(location) reads from each
 * location given (a file path, a classpath: location or a file: URL).
 */
public class RamlExample
{
    public static void main(String[] args) throws Exception
    {
        ElHost host = new ElHost();
        for (String location : args)
        {
            Raml raml = (Raml) host.call("raml", null, location);
            System.out.println(raml.getTitle() + " " + raml.getVersion() + " " + raml.getBaseUri() + " " + raml.getResources().values());
        }
    }
}

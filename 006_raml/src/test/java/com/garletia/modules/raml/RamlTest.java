package com.garletia.modules.raml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.tellanor.model.Raml;
import org.tellanor.model.Resource;

import stubs.ElHost;

class RamlTest
{
    @Test
    void ramlReadsFilePathClasspathAndFileUrl() throws Exception
    {
        ElHost host = new ElHost();
        String fileUrl = getClass().getResource("/api/orders.raml").toString();
        for (String location : List.of("api/orders.raml", "classpath:api/orders.raml", fileUrl))
        {
            Raml raml = (Raml) host.call("raml", null, location);
            assertEquals(List.of("Orders", "1.10"), List.of(raml.getTitle(), raml.getVersion()), location);
            Resource orders = raml.getResources().get("/orders");
            assertEquals(List.of("get", "post"), orders.getActions());
            assertEquals(List.of("get"), orders.getResources().get("/{id}").getActions());
        }
        assertThrows(IllegalArgumentException.class, () -> host.call("raml", null, "api/orders.raml", "extra"));
    }
}

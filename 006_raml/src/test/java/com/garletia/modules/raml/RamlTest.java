/*
 * Checks that the raml function, called by name through ElHost, reads the same document from a
 * relative path, a classpath: location and a file: URL, and refuses an extra argument.
 */
package com.garletia.modules.raml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.raml.model.ActionType;
import org.raml.model.Raml;
import org.raml.model.Resource;

import stubs.ElHost;

class RamlTest
{
    @Test
    void ramlReadsFilePathClasspathAndFileUrl() throws Exception
    {
        ElHost host = new ElHost();
        // Gives the file: URL of the test resource, so that the third location points at the same
        // file as the other two.
        String fileUrl = getClass().getResource("/api/orders.raml").toString();
        for (String location : List.of("api/orders.raml", "classpath:api/orders.raml", fileUrl))
        {
            Raml raml = (Raml) host.call("raml", null, location);
            assertEquals(List.of("Orders", "1.10"), List.of(raml.getTitle(), raml.getVersion()), location);
            Resource orders = raml.getResources().get("/orders");
            assertEquals(Set.of(ActionType.GET, ActionType.POST), orders.getActions().keySet());
            // The nested /{id} resource is reached through its parent /orders and has only GET.
            assertEquals(Set.of(ActionType.GET), orders.getResources().get("/{id}").getActions().keySet());
        }
        // A second argument makes the call fail with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> host.call("raml", null, "api/orders.raml", "extra"));
    }
}

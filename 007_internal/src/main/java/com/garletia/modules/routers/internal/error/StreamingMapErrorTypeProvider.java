/*
 * Tells the runtime which errors the streaming map operation may throw. These are SPLITTING and
 * ROUTING, returned in a new set on each call.
 */
package com.garletia.modules.routers.internal.error;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.mule.runtime.extension.api.annotation.error.ErrorTypeProvider;
import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

public class StreamingMapErrorTypeProvider implements ErrorTypeProvider {

    @Override
    public Set<ErrorTypeDefinition> getErrorTypes() {
        return new HashSet<>(Arrays.asList(RouterErrorTypes.SPLITTING, RouterErrorTypes.ROUTING));
    }
}

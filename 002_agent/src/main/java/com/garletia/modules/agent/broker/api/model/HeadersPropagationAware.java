/*
 * Base for configuration objects that carry an optional set of header names to propagate;
 * subclasses inherit both the parameter and its accessor.
 */
package com.garletia.modules.agent.broker.api.model;

import java.util.Collections;
import java.util.Set;

import org.mule.runtime.extension.api.annotation.param.NullSafe;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;

public abstract class HeadersPropagationAware {

    @Parameter
    @Optional
    @NullSafe
    private Set<String> headersToPropagate = Set.of();

    /**
     * Returns an unmodifiable view, so callers cannot change the configured set; with nothing
     * configured it is empty.
     */
    public Set<String> getHeadersToPropagate() {
        return Collections.unmodifiableSet(headersToPropagate);
    }
}

// Stand-in for the host's BindingContext: the variables of an expression.
package org.mule.runtime.api.el;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.mule.runtime.api.metadata.TypedValue;

public class BindingContext
{
    private final Map<String, TypedValue<?>> bindings;

    private BindingContext(Map<String, TypedValue<?>> bindings)
    {
        this.bindings = bindings;
    }

    public static Builder builder()
    {
        return new Builder();
    }

    public Optional<TypedValue<?>> lookup(String name)
    {
        return Optional.ofNullable(bindings.get(name));
    }

    public static class Builder
    {
        private final Map<String, TypedValue<?>> bindings = new HashMap<>();

        public Builder addBinding(String name, TypedValue<?> value)
        {
            bindings.put(name, value);
            return this;
        }

        public BindingContext build()
        {
            return new BindingContext(new HashMap<>(bindings));
        }
    }
}

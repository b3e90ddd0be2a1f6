// Stand-in for the host's ComponentIdentifier: namespace and name of a configuration element.
package org.mule.runtime.api.component;

public interface ComponentIdentifier
{
    String getNamespace();

    String getName();

    static Builder builder()
    {
        return new Builder();
    }

    class Builder
    {
        private String namespace;
        private String name;

        public Builder namespace(String namespace)
        {
            this.namespace = namespace;
            return this;
        }

        public Builder name(String name)
        {
            this.name = name;
            return this;
        }

        public ComponentIdentifier build()
        {
            String builtNamespace = namespace;
            String builtName = name;
            // Identifiers built here keep Object's identity equality, unlike the host's, which
            // treats equal namespace and name as equal.
            return new ComponentIdentifier()
            {
                @Override
                public String getNamespace()
                {
                    return builtNamespace;
                }

                @Override
                public String getName()
                {
                    return builtName;
                }

                @Override
                public String toString()
                {
                    return builtNamespace + ":" + builtName;
                }
            };
        }
    }
}

// Stand-in for the host's extension Category enum.
package org.mule.runtime.api.meta;

public enum Category
{
    COMMUNITY, SELECT, PREMIUM
}

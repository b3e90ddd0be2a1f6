// Stand-in for the host's ExtensionLoadingContext.
package org.mule.runtime.extension.api.loader;

public interface ExtensionLoadingContext
{
}

// Stand-in for the host's ExtensionLoadingDelegate, named by an extension's META-INF/mule-artifact.json.
package org.mule.runtime.extension.api.loader;

import org.mule.runtime.api.meta.model.declaration.fluent.ExtensionDeclarer;

public interface ExtensionLoadingDelegate
{
    void accept(ExtensionDeclarer declarer, ExtensionLoadingContext context);
}

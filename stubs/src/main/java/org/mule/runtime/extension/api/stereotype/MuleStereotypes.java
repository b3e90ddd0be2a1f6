// Stand-in for the host's MuleStereotypes.
package org.mule.runtime.extension.api.stereotype;

import org.mule.runtime.api.meta.model.stereotype.StereotypeModel;

public class MuleStereotypes
{
    public static final StereotypeModel APP_CONFIG = new StereotypeModel("APP_CONFIG");
}

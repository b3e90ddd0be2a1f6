/*
 * Error types the extension declares. The operation raises ROUTING when handing off its work
 * fails.
 */
package com.garletia.modules.routers.internal.error;

import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

public enum RouterErrorTypes implements ErrorTypeDefinition<RouterErrorTypes> {
    SPLITTING, ROUTING
}

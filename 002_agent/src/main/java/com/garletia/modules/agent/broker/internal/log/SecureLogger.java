/*
 * Provides one shared SLF4J logger under the fixed category INSECURE-LOGGING, so logging
 * configuration can route it separately.
 */
package com.garletia.modules.agent.broker.internal.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecureLogger {

    public static final String CATEGORY = "INSECURE-LOGGING";

    private static final Logger SECURE_LOGGER = LoggerFactory.getLogger(CATEGORY);

    public static Logger secureLogger() {
        return SECURE_LOGGER;
    }

}

package com.garletia.modules.saml.internal.output;

/**
 * Helper class for creating the correct implementation of {@link OutputHandlerProcessor}
 * needed for the output configuration provided.
 */

public class OutputHandlerProcessorFactory {

    private OutputHandlerProcessorFactory() {}

    /**
     * Always builds a new DefaultOutputHandlerProcessor, which parses the handler's content
     * immediately.
     */
    public static OutputHandlerProcessor create(OutputHandler outputHandler) {
        return new DefaultOutputHandlerProcessor(outputHandler);
    }
}

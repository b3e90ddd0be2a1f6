package com.garletia.modules.saml.internal.output;

import java.io.InputStream;

import org.w3c.dom.Element;

/**
 * Base interface for handling a generated {@link Element} by placing it
 * into an xml document and streaming the result.
 */
public interface OutputHandlerProcessor {

    /**
     * @param element to be handled
     * @return an {@link InputStream} containing a xml document
     */
    InputStream handleOutput(Element element);
}

/*
 * Carries the three inputs that DefaultOutputHandlerProcessor needs: the XPath resolver that finds
 * the target, the XML content to edit, and the action to take.
 */
package com.garletia.modules.saml.internal.output;

import com.garletia.modules.saml.api.constants.Action;
import com.garletia.modules.saml.internal.xpath.XPathResolver;

import java.io.InputStream;

/**
 * Holder class for a few objects that are necessary for performing the output handling operations
 */
public class OutputHandler {

    private XPathResolver xPathResolver;
    /**
     * The processor's constructor reads this stream, so it is normally consumed once.
     */
    private InputStream content;
    private Action action;

    public OutputHandler(XPathResolver xPathResolver, InputStream content, Action action) {
        this.xPathResolver = xPathResolver;
        this.content = content;
        this.action = action;
    }

    public XPathResolver getxPathResolver() {
        return xPathResolver;
    }

    public InputStream getContent() {
        return content;
    }

    public Action getAction() {
        return action;
    }
}

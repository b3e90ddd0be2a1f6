/*
 * Inserts a generated element into an XML document supplied by an OutputHandler and returns the
 * whole result as a stream. The constructor parses the handler's content into a DOM and resolves
 * the target element with the handler's XPath resolver. handleOutput then prepends the element to
 * that target or replaces the target, and serializes the document into memory. Every call edits
 * the same parsed document, so changes from earlier calls stay in later output.
 */
package com.garletia.modules.saml.internal.output;

import com.garletia.modules.saml.api.constants.Action;
import com.garletia.modules.saml.internal.XMLUtils;
import com.garletia.modules.saml.internal.error.SamlError;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.mule.runtime.extension.api.exception.ModuleException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Default implementation of {@link OutputHandlerProcessor} which handles
 * the desired output based on the input received on its constructor
 */
public class DefaultOutputHandlerProcessor implements OutputHandlerProcessor {

    /**
     * Parsed once in the constructor and edited in place by each handleOutput call.
     */
    private Document outputDocument;
    private Element elementToHandle;
    private Action action;


    public DefaultOutputHandlerProcessor(OutputHandler outputHandler) {
        try {
            this.outputDocument = XMLUtils.streamToDocument(outputHandler.getContent());
        } catch (ParserConfigurationException | IOException e) {
            throw new ModuleException("There was a problem while processing the content", SamlError.INVALID_INPUT_XML, e);
        } catch (SAXException e) {
            throw new ModuleException("Input is not a well-formed XML", SamlError.INVALID_INPUT_XML, e);
        }
        // The target is resolved only after parsing succeeds, because the resolver works on the
        // complete parsed document.
        this.elementToHandle = outputHandler.getxPathResolver().resolve(outputDocument);
        this.action = outputHandler.getAction();
    }

    @Override
    public InputStream handleOutput(Element element) {
        // A deep import is required because the element belongs to another document, and DOM
        // rejects inserting a node owned by a different document.
        Node importedNode = outputDocument.importNode(element, true);
        // An action other than PREPEND or REPLACE leaves the document unchanged, and it is still
        // serialized and returned.
        if (action.equals(Action.PREPEND)) {
            // When the target has no children, getFirstChild is null and DOM insertBefore appends,
            // so the element becomes the only child.
            elementToHandle.insertBefore(importedNode, elementToHandle.getFirstChild());
        } else if (action.equals(Action.REPLACE)) {
            // The root's parent is the Document node itself, so replacing it is refused with
            // INVALID_INPUT_XML.
            if (elementToHandle == outputDocument.getDocumentElement()) {
                throw new ModuleException("You have selected to REPLACE the root node.", SamlError.INVALID_INPUT_XML);
            }
            Node parentNode = elementToHandle.getParentNode();
            parentNode.replaceChild(importedNode, elementToHandle);
        }
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            XMLUtils.elementToStream(outputDocument.getDocumentElement(), outputStream);
        } catch (TransformerException e) {
            throw new ModuleException("There was an error while creating the output", SamlError.INVALID_INPUT_XML, e);
        }
        // The whole serialized document is held in memory before the stream is handed back.
        return new ByteArrayInputStream(outputStream.toByteArray());
    }
}

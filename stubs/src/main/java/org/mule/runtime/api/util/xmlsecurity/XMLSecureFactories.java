// Stand-in for the host's XMLSecureFactories: JAXP factories with document types and external entities refused.
package org.mule.runtime.api.util.xmlsecurity;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerFactory;

public class XMLSecureFactories
{
    public static XMLSecureFactories createDefault()
    {
        return new XMLSecureFactories();
    }

    public DocumentBuilderFactory getDocumentBuilderFactory()
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try
        {
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        }
        catch (ParserConfigurationException e)
        {
            throw new IllegalStateException(e);
        }
        factory.setExpandEntityReferences(false);
        return factory;
    }

    public TransformerFactory getTransformerFactory()
    {
        TransformerFactory factory = TransformerFactory.newInstance();
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
        return factory;
    }
}

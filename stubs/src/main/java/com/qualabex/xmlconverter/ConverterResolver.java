package com.qualabex.xmlconverter;

import java.net.URI;
import java.net.URISyntaxException;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

/**
 * Stand-in for the XML converter library (see README), a licensed library: as a stand-in for its licence server it always refuses, so no conversion runs. A plain URI resolves against its base to the document; a converter: or adapter: URI,
 * which needs the converters, is refused.
 */
public class ConverterResolver implements URIResolver
{
    public Source resolve(String href, String base) throws TransformerException
    {
        if (href.startsWith("converter:") || href.startsWith("adapter:"))
            throw new TransformerException(ConverterFactory.REFUSED);
        try
        {
            URI uri = new URI(href);
            if (null != base && !uri.isAbsolute())
                uri = new URI(base).resolve(uri);
            return new StreamSource(uri.toString());
        }
        catch (URISyntaxException ex)
        {
            throw new TransformerException(ex);
        }
    }
}

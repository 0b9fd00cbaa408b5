package com.qualabex.xquery.xqj;

import com.saxonica.xqj.SaxonXQDataSource;

import net.sf.saxon.lib.Feature;

/**
 * Stand-in for the XQuery engine (see README): hands the work on to Saxon-HE's XQJ.
 */
public class DDXQDataSource extends SaxonXQDataSource
{
    /** Resolves doc() through an instance of the named javax.xml.transform.URIResolver class. */
    public void setDocumentUriResolver(String className)
    {
        getConfiguration().setConfigurationProperty(Feature.URI_RESOLVER_CLASS, className);
    }
}

package com.qualabex.java.proxy;

import java.io.OutputStream;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Stand-in for the host server's API (see README): a threaded stage that writes its XML input to
 * the next stage indented, one element a line. Option XMLDecl leaves out the XML declaration.
 */
public class XMLPrettyPrintPT extends PipelineTransform implements Runnable
{
    private boolean mXMLDecl = true;

    public XMLPrettyPrintPT(ClassLoader loader)
    {
        super(loader);
    }

    public OutputStream getOutputStream()
    {
        if (null == mOutputStream)
            createO2I();
        return mOutputStream;
    }

    public void setParameter(String option, String value)
    {
        if (option.equalsIgnoreCase("XMLDecl"))
            mXMLDecl = false;
        else
            super.setParameter(option, value);
        getOutputStream();
    }

    public boolean start()
    {
        getOutputStream();
        createThread(this);
        return super.start();
    }

    public void run()
    {
        try
        {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, mXMLDecl ? "no" : "yes");
            transformer.transform(new StreamSource(mO2I.getInputStream()),
                new StreamResult(mNextTransform.getOutputStream()));
            mNextTransform.getOutputStream().close();
        }
        catch (Throwable ex)
        {
            mO2I.setStop();
            mThrowable = mStop ? null : ex;
        }
    }
}

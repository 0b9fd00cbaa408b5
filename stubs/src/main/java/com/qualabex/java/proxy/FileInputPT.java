package com.qualabex.java.proxy;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the host server's API (see README): a pipeline source read from a file. Option XML
 * gives its path or file URI; each getInputStream() opens it anew.
 */
public class FileInputPT extends PipelineTransform
{
    private String mURI;

    public FileInputPT(ClassLoader loader)
    {
        super(loader);
    }

    public void setParameter(String option, String value)
    {
        if (!option.equalsIgnoreCase("XML"))
        {
            super.setParameter(option, value);
            return;
        }
        try
        {
            mURI = new PathToStream().pathToURI(value, false);
        }
        catch (IOException ex)
        {
            mThrowable = ex;
        }
    }

    public InputStream getInputStream()
    {
        try
        {
            return null == mURI ? null : new PathToStream().URIToInputStream(mURI);
        }
        catch (IOException ex)
        {
            mThrowable = ex;
            return null;
        }
    }

    /** @return null: callers read the file through getInputStream() */
    public String toString()
    {
        return null;
    }
}

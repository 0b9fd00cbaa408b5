package com.qualabex.java.proxy;

import java.io.IOException;

/**
 * Stand-in for the host server's API (see README): the pipeline's sink in a file. Option XML gives
 * its path or file URI; the file is created at once, and a failure is kept for getException().
 */
public class FileOutputPT extends PipelineTransform
{
    public FileOutputPT(ClassLoader loader)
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
            PathToStream paths = new PathToStream();
            mOutputStream = paths.URIToOutputStream(paths.pathToURI(value, false));
            if (null == mOutputStream)
                throw new IOException("The XML path '" + value + "' is not a file.");
        }
        catch (IOException ex)
        {
            mThrowable = ex;
        }
    }
}

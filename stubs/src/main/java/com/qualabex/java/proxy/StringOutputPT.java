package com.qualabex.java.proxy;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the host server's API (see README): the pipeline's sink in memory. Its text, read
 * as UTF-8, is what toString() answers. Option XML_Column names the client's column.
 */
public class StringOutputPT extends PipelineTransform
{
    private final ByteArrayOutputStream mBytes = new ByteArrayOutputStream();

    public StringOutputPT(ClassLoader loader)
    {
        super(loader);
        mOutputStream = mBytes;
    }

    public void setParameter(String option, String value)
    {
        if (!option.equalsIgnoreCase("XML_Column"))
            super.setParameter(option, value);
    }

    public String toString()
    {
        return new String(mBytes.toByteArray(), StandardCharsets.UTF_8);
    }
}

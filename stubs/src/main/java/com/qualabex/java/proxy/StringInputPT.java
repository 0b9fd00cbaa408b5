package com.qualabex.java.proxy;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the host server's API (see README): a pipeline source in memory. Option XML_Column
 * gives its text, which toString() answers and getInputStream() reads as UTF-8.
 */
public class StringInputPT extends PipelineTransform
{
    private String mText;

    public StringInputPT(ClassLoader loader)
    {
        super(loader);
    }

    public void setParameter(String option, String value)
    {
        if (option.equalsIgnoreCase("XML_Column"))
            mText = value;
        else
            super.setParameter(option, value);
    }

    public InputStream getInputStream()
    {
        return null == mText ? null : new ByteArrayInputStream(mText.getBytes(StandardCharsets.UTF_8));
    }

    public String toString()
    {
        return mText;
    }
}

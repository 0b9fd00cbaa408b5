package com.qualabex.wlp;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host server's API (see README): a reply to one request, either output values
 * in order or an error code and message.
 */
public class Response
{
    private final int mErrorCode;
    private final String mMessage;
    private final List<Object> mValues = new ArrayList<Object>();

    Response(int errorCode, String message)
    {
        mErrorCode = errorCode;
        mMessage = message;
    }

    /** Appends the next output value. */
    public void addParameter(Object value)
    {
        mValues.add(value);
    }

    /** @return 0 for success, else the error code */
    public int getErrorCode()
    {
        return mErrorCode;
    }

    public String getMessage()
    {
        return mMessage;
    }

    public List<Object> getValues()
    {
        return mValues;
    }
}

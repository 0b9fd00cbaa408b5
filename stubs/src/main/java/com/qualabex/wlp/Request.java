package com.qualabex.wlp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the host server's API (see README): one call's parameters, in the order of the
 * method's signature, and its reply. The first reply counts; later ones are logged and dropped.
 */
public class Request
{
    private static final Logger mLogger = LoggerFactory.getLogger(Request.class);

    private final Object[] mParameters;
    private Response mReply;

    public Request(Object[] parameters)
    {
        mParameters = parameters;
    }

    public Object getParameter(int index)
    {
        return mParameters[index];
    }

    public Response createResponse()
    {
        return new Response(0, null);
    }

    public Response createResponse(int errorCode, String message)
    {
        return new Response(errorCode, message);
    }

    public synchronized void respond(Response response)
    {
        if (null == mReply)
            mReply = response;
        else
            mLogger.warn("A further reply was dropped: {} {}", response.getErrorCode(), response.getMessage());
    }

    public void respond(Object[] values)
    {
        Response response = createResponse();
        for (Object value : values)
            response.addParameter(value);
        respond(response);
    }

    public void respondWithError(int errorCode, String message)
    {
        respond(createResponse(errorCode, message));
    }

    /** @return the first reply, or null while there is none */
    public synchronized Response getReply()
    {
        return mReply;
    }
}

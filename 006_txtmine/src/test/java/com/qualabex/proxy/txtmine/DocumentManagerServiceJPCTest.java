package com.qualabex.proxy.txtmine;

import static org.junit.Assert.assertEquals;

import com.qualabex.java.proxy.JavaProxyHost;

import org.junit.Before;
import org.junit.Test;

public class DocumentManagerServiceJPCTest
{
    private JavaProxyHost mHost;

    @Before
    public void startHost() throws Exception
    {
        mHost = new JavaProxyHost(DocumentManagerServiceJPC.class.getName());
    }

    @Test
    public void getVersion()
    {
        assertEquals("OK\tProxies," + BuildInfo.getFullVersion(), mHost.call("DocumentManagerService\tGetVersion"));
    }
}

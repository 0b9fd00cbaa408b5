package com.qualabex.proxy.hadoop;

import static org.junit.Assert.assertEquals;

import com.qualabex.java.proxy.JavaProxyHost;

import org.junit.Before;
import org.junit.Test;

public class HadoopClientJPCTest
{
    private JavaProxyHost mHost;

    @Before
    public void startHost() throws Exception
    {
        mHost = new JavaProxyHost(HadoopClientJPC.class.getName());
    }

    @Test
    public void getVersion()
    {
        assertEquals("OK\tProxies," + BuildInfo.getFullVersion(), mHost.call("HadoopClient\tGetVersion"));
    }
}

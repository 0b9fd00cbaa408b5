package com.qualabex.proxy.pig;

import static org.junit.Assert.assertEquals;

import com.qualabex.java.proxy.JavaProxyHost;
import com.qualabex.proxy.hadoop.HadoopClientJPC;

import org.junit.Before;
import org.junit.Test;

public class HadoopPigClientJPCTest
{
    private JavaProxyHost mHost;

    @Before
    public void startHost() throws Exception
    {
        mHost = new JavaProxyHost(HadoopClientJPC.class.getName(), HadoopPigClientJPC.class.getName());
    }

    @Test
    public void getVersion()
    {
        assertEquals("OK\tProxies," + BuildInfo.getFullVersion(), mHost.call("HadoopPigClient\tGetVersion"));
    }
}

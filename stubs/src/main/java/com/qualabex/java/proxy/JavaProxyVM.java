package com.qualabex.java.proxy;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the host server's API (see README): the object table that all plug-ins of one host
 * share. Keys start at 1, so neither 0 nor -1 is ever one.
 */
public class JavaProxyVM
{
    private final AtomicLong mNextKey = new AtomicLong(1);
    private final Map<Long, Object> mObjects = new ConcurrentHashMap<Long, Object>();

    public long insertObject(Object object)
    {
        long key = mNextKey.getAndIncrement();
        mObjects.put(key, object);
        return key;
    }

    /** @return the object, or null when the key is unknown */
    public Object findObject(long key)
    {
        return mObjects.get(key);
    }

    /** @return the removed object, or null when the key is unknown */
    public Object removeObject(long key)
    {
        return mObjects.remove(key);
    }
}

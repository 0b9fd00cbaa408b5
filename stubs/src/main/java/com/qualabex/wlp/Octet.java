package com.qualabex.wlp;

/**
 * Stand-in for the host server's API (see README): an unsigned 8-bit value, the type code that a
 * client sends in a RowSet cell.
 */
public final class Octet extends Number
{
    private static final long serialVersionUID = 1L;

    private final int mValue;

    public Octet(int value)
    {
        mValue = value & 0xFF;
    }

    public int intValue()
    {
        return mValue;
    }

    public long longValue()
    {
        return mValue;
    }

    public float floatValue()
    {
        return mValue;
    }

    public double doubleValue()
    {
        return mValue;
    }

    public String toString()
    {
        return Integer.toString(mValue);
    }
}

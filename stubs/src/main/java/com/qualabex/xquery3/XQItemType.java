package com.qualabex.xquery3;

/**
 * Stand-in for the XQuery engine (see README): hands the work on to Saxon-HE's XQJ. The type of an item.
 */
public interface XQItemType
{
}

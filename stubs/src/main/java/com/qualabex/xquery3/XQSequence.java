package com.qualabex.xquery3;

/**
 * Stand-in for the XQuery engine (see README): hands the work on to Saxon-HE's XQJ. A sequence of items.
 */
public interface XQSequence
{
}

package com.qualabex.xmlconverter;

/**
 * Stand-in for the XML converter library (see README), a licensed library: as a stand-in for its licence server it always refuses, so no conversion runs. A conversion under way.
 */
public interface Conversion
{
    void cancel();
}

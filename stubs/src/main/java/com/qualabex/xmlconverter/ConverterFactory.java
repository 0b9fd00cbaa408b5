package com.qualabex.xmlconverter;

import com.qualabex.xmlconverter.exception.ConverterException;

/**
 * Stand-in for the XML converter library (see README), a licensed library: as a stand-in for its licence server it always refuses, so no conversion runs.
 */
public class ConverterFactory
{
    static final String REFUSED = "The XML converter library is not licensed on this machine.";

    /** Always refuses: the licence server that would grant it is not here. */
    public static void unlock(String key, Object options, LicenseCallback license) throws ConverterException
    {
        throw new ConverterException(REFUSED);
    }

    public ConverterResolver newResolver()
    {
        return new ConverterResolver();
    }

    public ConvertToXML newConvertToXML(String options) throws ConverterException
    {
        throw new ConverterException(REFUSED);
    }

    public ConvertFromXML newConvertFromXML(String options) throws ConverterException
    {
        throw new ConverterException(REFUSED);
    }
}

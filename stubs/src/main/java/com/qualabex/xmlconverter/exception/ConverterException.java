package com.qualabex.xmlconverter.exception;

/**
 * Stand-in for the XML converter library (see README), a licensed library: as a stand-in for its licence server it always refuses, so no conversion runs.
 */
public class ConverterException extends Exception
{
    private static final long serialVersionUID = 1L;

    public ConverterException(String message)
    {
        super(message);
    }
}

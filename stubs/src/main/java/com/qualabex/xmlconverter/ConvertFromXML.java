package com.qualabex.xmlconverter;

import com.qualabex.xmlconverter.exception.ConverterException;

import javax.xml.transform.Result;
import javax.xml.transform.Source;

/**
 * Stand-in for the XML converter library (see README), a licensed library: as a stand-in for its licence server it always refuses, so no conversion runs. Turns XML into data.
 */
public interface ConvertFromXML
{
    Conversion convert(Source source, Result result) throws ConverterException;
}

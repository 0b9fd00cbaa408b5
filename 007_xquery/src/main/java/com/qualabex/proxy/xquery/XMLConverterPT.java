/*
 * Runs an XML converter as one stage of a transform pipeline on its own thread. setParameter takes
 * the converter URI and the licensed features, and choosing a converter also creates the input
 * pipe so earlier stages can write into it before start. start launches run, which builds the
 * converter, reads XML from that pipe and writes converted output into the next stage's stream.
 * Failures are stored as the stage's exception rather than thrown, and stop cancels any conversion
 * and releases the converter.
 */
package com.qualabex.proxy.xquery;

import com.qualabex.java.proxy.PipelineTransform;
import com.qualabex.xmlconverter.Conversion;
import com.qualabex.xmlconverter.ConvertFromXML;
import com.qualabex.xmlconverter.ConverterFactory;

import java.io.OutputStream;

import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public class XMLConverterPT extends PipelineTransform implements Runnable
{
    private Conversion mConversion = null;
    private ConvertFromXML mConverter = null;
    private XMLConverterLicense mLicenseCB = null;
    private String mURI = null;
    
    public XMLConverterPT(ClassLoader classLoader)
    {
        super(classLoader);
    }

    public OutputStream getOutputStream() 
    {
        // The pipe is created on the first request only, and later calls return the same stream.
        if ( null == mOutputStream ) {
            super.createO2I();
        }
        return mOutputStream;
    }

    public void run() 
    {
        StreamResult result = null;
        StreamSource source = null;
        try {
            ConverterFactory factory = null;
            try {
                // mLicenseCB is null here unless the XMLConverters parameter was set before start.
                ConverterFactory.unlock("UNLOCK_KEY_PLACEHOLDER", null, mLicenseCB);
                factory = new ConverterFactory();
                mConverter = factory.newConvertFromXML(mURI);
                factory = null;
            } catch ( Throwable ex ) {
                Throwable ex2 = ex.getCause();
                if ( null == ex2 ) {
                    ex2 = ex;
                }
                throw new IllegalArgumentException("The URI '" + mURI + "' failed to construct the XML Converter (" + ex2.getClass() + ":" + ex2.getMessage() + ")");
            } finally {
                factory = null;
            }
            
            result = new StreamResult(mNextTransform.getOutputStream());
            source = new StreamSource(mO2I.getInputStream());
            mConversion = mConverter.convert(source, result);
        } catch ( Exception ex ) {
            Throwable ex2 = ex.getCause();
            if ( null == ex2 ) {
                ex2 = ex;
            }
            // The root cause, when there is one, is what gets stored and reported.
            mThrowable = ex2;
            if ( null != mO2I ) {
                mO2I.setStop();
            }
            // When the stage was not asked to stop, the stored error is replaced by one carrying
            // the class, the message and each stack frame on its own line; a failure during a
            // requested stop is cleared instead, so it is not reported.
            if ( ! mStop ) {
                String msg = "XML Converter thread received exception: " + ex2.getClass().getName() + mEol + ex2.getMessage();
                StackTraceElement[] stack = ex2.getStackTrace();
                if ( 0 < stack.length ) {
                    msg = msg.concat(mEol + "StackTrace: " + mEol);
                    for ( int i = 0; i < stack.length; i++ ) {
                        if ( 0 != i ) {
                            msg = msg.concat(mEol);
                        }
                        msg = msg.concat("   " + stack[i].toString());
                    }
                }
                Throwable throwable = new Exception(msg);
                if ( null != throwable ) {
                    mThrowable = throwable;
                    throwable = null;
                }
                return;
            }
            mThrowable = null;
            return;
        } finally {
            mConversion = null;
            result = null;
            source = null;
        }
    }
    
    public void setParameter(String option, String value) 
    {
        if ( option.equalsIgnoreCase("Converter") ) {
            mURI = value;
            // Creating the pipe here lets the upstream stage fetch this stage's output stream
            // before start.
            getOutputStream();
        } else if ( option.equalsIgnoreCase("XMLConverters") ) {
            mLicenseCB = new XMLConverterLicense(value);
        } else {
            super.setParameter(option, value);
        }
    }
    
    public boolean start() 
    {
        // The worker thread must exist before the base start runs, and that thread executes run.
        super.createThread(this);
        return super.start();
    }
    
    public void stop()
    {
        try {
            // Any running conversion is cancelled before the base stop; a failure in either is
            // ignored, and the conversion, converter and license callback are released either way.
            if ( null != mConversion ) {
                mConversion.cancel();
            }
            super.stop();
        }
        catch ( Exception ex ) {
            //  Failures while stopping are ignored.
            return;
        } finally {
            mConversion = null;
            mConverter = null;
            mLicenseCB = null;
        }
    }
    
}

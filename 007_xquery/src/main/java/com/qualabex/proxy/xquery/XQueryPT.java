/*
 * Runs an XQuery over XML that arrives through this stage's output stream, and writes the query
 * result into the next pipeline stage. Callers configure it with setParameter, and each such call
 * also makes sure the inbound converter exists. They then call start, which runs run on a separate
 * thread. run reads the converter's input stream as the query's context document, executes the
 * query from an inline string or a file, and serializes the result to the next transform's stream.
 * Failures are stored in the inherited throwable field rather than thrown, and the downstream
 * stream is closed once run ends.
 */
package com.qualabex.proxy.xquery;

import com.qualabex.java.proxy.PipelineTransform;
import com.qualabex.xquery3.ExtEmbeddedConnection;
import com.qualabex.xquery3.XQConnection;
import com.qualabex.xquery3.XQConstants;
import com.qualabex.xquery3.XQDataSource;
import com.qualabex.xquery3.XQExpression;
import com.qualabex.xquery3.XQItemType;
import com.qualabex.xquery3.XQResultSequence;
import com.qualabex.xquery3.XQSequence;
import com.qualabex.xquery3.XQStaticContext;
import com.qualabex.xquery3.xqj.DDXQDataSource;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

import javax.xml.transform.stream.StreamSource;

public class XQueryPT extends PipelineTransform implements Runnable
{
  /**
   * Stays true unless an XMLDECL option is set, whatever its value; when false, run passes no
   * serialization properties.
   */
  private boolean     mXMLDecl      = true;
  /**
   * Query file path, used only when no inline query string has been set.
   */
  private String      mXQueryPath   = null;
  private String      mXQueryString = null;

  // Constructors.

  public
  XQueryPT (
    ClassLoader       cl
    ) {
    
    super (cl);
    
    return;
  }

  /**
   * Creates the converter through createO2I only when no output stream exists yet, so repeated
   * calls keep using the same converter.
   */
  public OutputStream
  getOutputStream ()
  {
    /* If the current events converter has not been created, then create it. */

    if (null == mOutputStream)
      super.createO2I ();

    /* Return the output stream. */

    return (mOutputStream);

  }

  public void
  run ()
  {
    Properties props = null;
    FileReader  XQueryPathReader = null;
    XQConnection  xqConnection = null;
    XQDataSource  dataSource = null;
    XQExpression  xqExpression = null;
    XQItemType  docType = null;
    XQItemType  elemType = null;
    XQSequence    xqSequence = null;
    XQStaticContext xqContext = null;
    

   try
   {
      // The static context is typed so the context item is a document node, and the expression
      // binds that document from the converter's input stream before the query runs.
      dataSource = new DDXQDataSource();
      xqConnection = dataSource.getConnection();
      if (xqConnection instanceof ExtEmbeddedConnection) {

        ExtEmbeddedConnection embeddedConn =
          (ExtEmbeddedConnection) xqConnection;
        // Only embedded connections get this unlock call; other connection types go on without it.
        embeddedConn.unlock ("DFPOWERINVOKEODBCDRIVERS");
      }

      xqContext = xqConnection.getStaticContext();

      elemType = xqConnection.createElementType(null, 1);
      docType = xqConnection.createDocumentElementType(elemType);
      xqContext.setContextItemStaticType(docType);

      xqContext.setBindingMode (1);

      xqExpression = xqConnection.createExpression (xqContext);

      xqExpression.bindDocument (XQConstants.CONTEXT_ITEM, 
            new StreamSource (mO2I.getInputStream ()));

      XQResultSequence xqResultSequence = null;
      // An inline query string takes precedence over a file path when both are set.
      if (null == mXQueryString) {
        
        try {
          XQueryPathReader = new FileReader (mXQueryPath);
        }
        catch (FileNotFoundException ex) {

          // A missing file becomes an IllegalArgumentException naming the path, which then lands
          // in the catch below like any other failure.
          throw new IllegalArgumentException 
            ("The given file XQuery location '" + mXQueryPath + "' was not" +
              " found.", ex);
        }
        xqResultSequence = xqExpression.executeQuery (XQueryPathReader);
      }
      else {

        //Execute the query with the given XQuery string.
        xqResultSequence = xqExpression.executeQuery (mXQueryString);
      }
      // Requests the xml output method with a declaration; when mXMLDecl is false, props stays
      // null for writeSequence.
      if (mXMLDecl)
      {
        props = new Properties ();
        props.setProperty ("method","xml");
        props.setProperty ("omit-xml-declaration", "no");
      }
      xqResultSequence.writeSequence (mNextTransform.getOutputStream(), props);
    }
    catch (Throwable e) {

      // Records the failure and tells the converter to stop.
      mThrowable = e;
      
      if (null != mO2I)
        mO2I.setStop ();

      // When not shutting down, builds a message from the exception class, its message and each
      // stack frame on its own line, joined with mEol, and keeps it as a new Exception.
      if (!mStop) {

        /* Setup the debugging string. */

        String msg = "WriteXML() received exception: " +
          e.getClass ().getName () + mEol + e.getMessage ();
        StackTraceElement[] stack = e.getStackTrace ();
  
        if (0 < stack.length) {
  
          msg = msg.concat (mEol + "StackTrace: " + mEol);
  
          for (int i=0; i<stack.length; i++) {
  
            if (0 != i)
              msg = msg.concat (mEol);
  
            msg = msg.concat ("   " + stack[i].toString ());
  
          }
  
        }
        e = new Exception (msg);
  
        /* Keep the exception carrying the message with the stack trace. */

        if (null != e)
          mThrowable = e;
      }
      else {
        
        /* The transviewer is closing down and an error occurred. */
        
        mThrowable = null;
      }
    }
    finally {
      
      props = null;  
      xqConnection = null;
      dataSource = null;            
      // Closing the downstream stream happens whether the query succeeded or failed; an
      // IOException while closing is ignored, while any other failure is rethrown after the reader
      // reference is cleared.
      try
      {
        if (null != XQueryPathReader)
        {
          XQueryPathReader.close();
        }
        mNextTransform.getOutputStream().close();
      
        XQueryPathReader = null;
      }
      catch (IOException e2)	{
        //if closing fails, move on
        XQueryPathReader = null;
      }
      catch (Throwable e4) {
        
        XQueryPathReader = null;
        
        throw e4;
      }      

    }

    return;

  }

  /**
   * Option names match without regard to case, and unrecognized ones are passed to the superclass.
   */
  public void
  setParameter (
    String option,
    String value
    ) {

    /* Determine whether the XML declaration should be generated or not. */

    if (option.equalsIgnoreCase("XMLDECL"))
      mXMLDecl = false;

    /* Specify the XQuery file path. */

    else
    if (option.equalsIgnoreCase ("XQuery"))
      mXQueryPath = value;

    /* Specify the XQuery String. */

    else
    if (option.equalsIgnoreCase ("XQueryString"))
      mXQueryString = value;

    // Add to super options list.
    else
      super.setParameter(option, value);
    // Runs after every option so the converter exists before start is called.
    getOutputStream ();
    
  }
  /**
   * Registers this object as the thread's Runnable before starting, and returns the superclass's
   * start result.
   */
  public boolean
  start ()
  {
    /* Create the thread to write the XML document. */

    super.createThread (this);

    /* Start the threads. */

    return (super.start ());

  }
  
}

/*
 * Serves remote calls that turn incoming row sets into one XML document and push it through an
 * optional XQuery, converter and pretty-print pipeline to a file or to a string returned to the
 * caller. The methods registered in the constructor share this object's state: SetInputItems fixes
 * the column names and date formats, SetNamespaces the prefixes, and SetParameters builds the
 * pipeline. Write then streams each batch as row elements, and a Write with no rows ends the
 * document, joins the pipeline and replies. Stop tears the pipeline and writer down.
 */
package com.qualabex.proxy.xquery;

import com.qualabex.java.proxy.FileOutputPT;
import com.qualabex.java.proxy.JavaProxyClass;
import com.qualabex.java.proxy.JavaProxyClientCallbacks;
import com.qualabex.java.proxy.JavaProxyMethod;
import com.qualabex.java.proxy.JavaProxyVM;
import com.qualabex.java.proxy.PipelineTransform;
import com.qualabex.java.proxy.StringOutputPT;
import com.qualabex.java.proxy.XMLPrettyPrintPT;
import com.qualabex.wlp.Request;
import com.qualabex.wlp.Response;
import com.qualabex.wlp.RowSet;
import com.qualabex.wlp.WLPBase;
import com.qualabex.xmlconverter.version.Version;
import com.qualabex.xquery.util.XQueryException;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

public class XQueryDestJPC extends JavaProxyClass 
{
    
    /**
     * Replies with a three-row, two-column row set pairing each component label with its full
     * version string.
     */
    private class GetVersion extends JavaProxyMethod
    {
        private final Class<?>[] GETVERSION_SIG = new Class[] { };
        
        public GetVersion()
        {
            mSig = GETVERSION_SIG;
        }
        
        @Override        
        public void execute(JavaProxyClass jpc, Request request, JavaProxyClientCallbacks callbacks)
        {
            Class<?>[] columnTypes = { String.class, String.class };
            try {
                String proxiesVersion = BuildInfo.getFullVersion();
                String XMLConverterVersion = Version.getFullProductName();
                String XQueryVersion = com.qualabex.xquery.Version.getFullProductName();
                RowSet rowSet = WLPBase.newFixedRowSet(3, columnTypes);
                rowSet.setObject(0, 0, "Proxies");
                rowSet.setObject(0, 1, proxiesVersion);
                rowSet.setObject(1, 0, "XMLConverter");
                rowSet.setObject(1, 1, XMLConverterVersion);
                rowSet.setObject(2, 0, "XQuery");
                rowSet.setObject(2, 1, XQueryVersion);
                request.respond(new Object[] { rowSet });
            }
            catch ( XQueryException ex ) {
                // Only XQueryException is answered here, with error code 2; other failures are not
                // caught by this method.
                request.respondWithError(2, "Failed to retrieve XQuery version (" + ex.getClass() + ":" + ex.getMessage() + ")");
            }
        }
    }
    
    //  Set input column names and date formats
    private class SetInputItems extends JavaProxyMethod 
    {
        private final Class<?>[] SETINPUTITEMS_SIG = { RowSet.class };
        
        public SetInputItems()
        {
            mSig = SETINPUTITEMS_SIG;
        }

        @Override
        public void execute(JavaProxyClass jpc, Request request, JavaProxyClientCallbacks callbacks)
        {
            XQueryDestJPC me = (XQueryDestJPC) jpc;
            try {
                RowSet parms = (RowSet) request.getParameter(0);
                // Each parameter row describes one input column, with the element name in column 0
                // and an optional date pattern in column 3. A null or empty set is rejected with
                // error 105, and that check sets mColumns to zero.
                if ( null == parms || 0 == ( me.mColumns = parms.getRowCount() ) ) {
                    request.respondWithError(105, "No input columns were defined.");
                    return;
                }
                // These three arrays are indexed by input column and read by Write for every
                // value, so each Write column index must be below this row count.
                me.mColumnNames = new String[me.mColumns];
                me.mDateFormats = new SimpleDateFormat[me.mColumns];
                me.mDate = new boolean[me.mColumns];
                for ( int i = 0; i < me.mColumns; i++ ) {
                    me.mColumnNames[i] = (String) parms.getObject(i, 0);
                    Object pattern = parms.getObject(i, 3);
                    
                    //  A non-empty pattern marks the column as a date, formatted in UTC.
                    //   An invalid pattern falls back to the ISO-like default.
                    if ( null != pattern && 0 < pattern.toString().length() ) { 
                        try {
                            me.mDateFormats[i] = new SimpleDateFormat(pattern.toString());
                        }
                        catch ( IllegalArgumentException ex ) {
                            me.mDateFormats[i] = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                        }
                        me.mDate[i] = true;
                        // Lenient parsing and UTC are applied after either branch, so custom and
                        // fallback formats behave alike; a midnight UTC value with the fallback
                        // formats with T00:00:00 whatever the JVM's default zone.
                        me.mDateFormats[i].setLenient(true);
                        me.mDateFormats[i].setTimeZone(TimeZone.getTimeZone("UTC"));
                        continue;
                    }
                    // Non-date columns must carry String values, since Write casts them directly.
                    me.mDateFormats[i] = null;
                    me.mDate[i] = false;
                }
                request.respond(new Object[0]);
            }
            catch ( Throwable ex ) {
                callbacks.sendException(request, mLogger, "SetOutputItems() received exception.", ex);
            }
        }
    }

    //  Bind namespace declarations to prefixes in the XML we create.
    private class SetNamespaces extends JavaProxyMethod
    {
        private final Class<?>[] SETNAMESPACES_SIG = { RowSet.class };
        
        public SetNamespaces()
        {
            mSig = SETNAMESPACES_SIG;
        }
        
        @Override
        public void execute(JavaProxyClass jpc, Request request, JavaProxyClientCallbacks callbacks)
        {
            XQueryDestJPC me = (XQueryDestJPC) jpc;
            RowSet namespaces = (RowSet) request.getParameter(0);
            // A null or empty row set keeps any earlier namespaces; each row holds the prefix in
            // column 0 and the URI in column 1, and they are written on the table element when the
            // first Write opens the document.
            if ( null != namespaces && 0 < namespaces.getRowCount() ) {
                me.mNamespaces = namespaces;
            }
            request.respond(new Object[0]);
        }
    }

    //  Set parameters and build the pipeline.
    private class SetParameters extends JavaProxyMethod
    {
        private final Class<?>[] SETPARAMETERS_SIG = { RowSet.class };
        
        public SetParameters()
        {
            mSig = SETPARAMETERS_SIG;
        }
        
        @Override
        public void execute(JavaProxyClass jpc, Request request, JavaProxyClientCallbacks callbacks)
        {
            boolean haveConverter = false;
            boolean havePretty = false;
            boolean haveXQuery = false;
            boolean sentResponse = false;
            // Every candidate stage is created up front; only those the options select are linked
            // below, in the fixed order XQuery, converter, pretty print, output.
            PipelineTransform converter = new XMLConverterPT(Thread.currentThread().getContextClassLoader());
            FileOutputPT fileOutput = new FileOutputPT(Thread.currentThread().getContextClassLoader());
            XMLPrettyPrintPT prettyPrint = new XMLPrettyPrintPT(Thread.currentThread().getContextClassLoader());
            StringOutputPT stringOutput = new StringOutputPT(Thread.currentThread().getContextClassLoader());
            PipelineTransform outputTransform = null;
            PipelineTransform xquery = new XQueryPT(Thread.currentThread().getContextClassLoader());
            RowSet parms = null;
            String destURI = null;
            String options = null;
            String optName = null;
            String optValue = null;
            XQueryDestJPC me = (XQueryDestJPC) jpc;
            try {
                // A pipeline from an earlier call is stopped before it is replaced, and the writer
                // is dropped so the next Write opens a new document.
                if ( null != me.mPipeline ) {
                    me.mPipeline.stop();
                    me.mPipeline = null;
                }
                me.mStringTarget = false;
                me.mXMLDecl = true;
                me.mXMLWriter = null;
                parms = (RowSet) request.getParameter(0);
                if ( null != parms ) {
                    // Each row holds an option name in column 0 and its value in column 1; names
                    // match without regard to case, and a later XML or XML_Column option replaces
                    // the output chosen by an earlier one.
                    for ( int i = 0; i < parms.getRowCount(); i++ ) {
                        optName = (String) parms.getObject(i, 0);
                        optValue = (String) parms.getObject(i, 1);
                        
                        if ( optName.equalsIgnoreCase("ADD_LINEFEEDS") ) {
                            if ( optValue.equalsIgnoreCase("TRUE") ) {
                                havePretty = true;
                            }
                            continue;
                        }
                        // Buffer settings go to the XQuery and converter stages only.
                        if ( optName.equalsIgnoreCase("BUFFERCOUNT") ) {
                            xquery.setParameter(optName, optValue);
                            converter.setParameter(optName, optValue);
                            continue;
                        }
                        if ( optName.equalsIgnoreCase("BUFFERSIZE") ) {
                            xquery.setParameter(optName, optValue);
                            converter.setParameter(optName, optValue);
                            continue;
                        }
                        if ( optName.equalsIgnoreCase("XML") ) {
                            
                            //  <converter:ASCII.otc?URI> -or- <adapter:?URI>
                            if ( optValue.startsWith("converter:", 0) || optValue.startsWith("adapter:", 0) ) {
                                // For example "converter:ASCII.otc?out.xml" gives the converter
                                // "converter:ASCII.otc" and the file stage "out.xml"; without a
                                // question mark the whole value is passed to both.
                                int pos = optValue.indexOf("?");
                                if ( 0 <= pos ) {
                                    destURI = optValue.substring(pos+1);
                                    options = optValue.substring(0, pos);
                                } else {
                                    destURI = optValue;
                                    options = optValue;
                                }
                                converter.setParameter("Converter", options);
                                haveConverter = true;
                            } else {
                                destURI = optValue;
                            }
                            fileOutput.setParameter(optName, destURI);
                            // The file stage records a bad destination as a stored exception
                            // instead of throwing, so it is rethrown here to reach the handler
                            // that names the option.
                            Throwable throwable = fileOutput.getException();
                            if ( null != throwable ) {
                                throw throwable;
                            }
                            outputTransform = fileOutput;
                            continue;
                        }
                        if ( optName.equalsIgnoreCase("XML_Column") ) {
                            // Output captured as a string is read back and returned by the closing
                            // Write.
                            stringOutput.setParameter(optName, optValue);
                            mStringTarget = true;
                            outputTransform = stringOutput;
                            continue;
                        }
                        if ( optName.equalsIgnoreCase("XMLConverters") ) {
                            converter.setParameter(optName, optValue);
                            continue;
                        }
                        if ( optName.equalsIgnoreCase("XMLDecl") ) {
                            // Turns off the start document call in Write, leaving the
                            // declaration to the later transforms.
                            mXMLDecl = false;
                            prettyPrint.setParameter(optName, optValue);
                            xquery.setParameter(optName, optValue);
                            continue;
                        }
                        if ( optName.equalsIgnoreCase("XQuery") ) {
                            xquery.setParameter(optName, optValue);
                            haveXQuery = true;
                            continue;
                        }
                        if ( optName.equalsIgnoreCase("XQueryString") ) {
                            xquery.setParameter(optName, optValue);
                            haveXQuery = true;
                            continue;
                        }
                        // The first unknown option sends an error and the loop continues; no
                        // further reply or pipeline is built afterwards.
                        if ( false == sentResponse ) {
                            request.respondWithError(105, "The option '" + optName + "' is unknown.");
                        }
                        sentResponse = true;
                    }
                }
                
                // Each selected stage is appended after those before it, so a query with a
                // converter and line feeds runs XQuery, then the converter, then pretty printing,
                // and the chosen output is appended last.
                if ( false == sentResponse ) {
                    if ( haveXQuery ) {
                        me.mPipeline = xquery;
                    }
                    if ( haveConverter ) {
                        if ( null == me.mPipeline ) {
                            me.mPipeline = converter;
                        } else {
                            me.mPipeline.appendTransform(converter);
                        }
                    }
                    if ( havePretty ) {
                        if ( null == me.mPipeline ) {
                            me.mPipeline = prettyPrint;
                        } else {
                            me.mPipeline.appendTransform(prettyPrint);
                        }
                    }
                    if ( null == me.mPipeline ) {
                        me.mPipeline = outputTransform;
                    } else {
                        me.mPipeline.appendTransform(outputTransform);
                    }
                    
                    request.respond(new Object[0]);
                }
            } catch ( Throwable ex ) {
                // optName and optValue still hold the row being handled when the failure occurred,
                // or null if it happened before the loop.
                String newMsg = "Failed to capture option '" + optName + "', value '" + optValue + "'.";
                callbacks.sendException(request, mLogger, newMsg, ex);
            } finally {
                converter = null;
                destURI = null;
                fileOutput = null;
                options = null;
                optName = null;
                optValue = null;
                parms = null;
                prettyPrint = null;
                stringOutput = null;
                outputTransform = null;
                xquery = null;
            }
        }
        
    }
    
    //  Clean shutdown
    private class Stop extends JavaProxyMethod
    {
        private final Class<?>[] STOP_SIG = new Class[] { };
        
        public Stop()
        {
            mSig = STOP_SIG;
        }

        @Override        
        public void execute(JavaProxyClass jpc, Request request, JavaProxyClientCallbacks callbacks)
        {
            XQueryDestJPC me = (XQueryDestJPC) jpc;
            try {
                // Namespaces, pipeline and writer are cleared even if stopping throws, so the next
                // SetParameters starts fresh.
                if ( null != me.mPipeline ) {
                    // Stopping goes through the pipeline's own stop; a null request is allowed and
                    // simply gets no reply.
                    me.mPipeline.stop();
                }
                if ( null != request ) {
                    request.respond(new Object[0]);
                }
            } finally {
                me.mNamespaces = null;
                me.mPipeline = null;
                me.mXMLWriter = null;
            }
        }
    }
    
    /*
     * Write rows to the destination, -or- on an empty RowSet close up shop, flush bufs and destinations and respond with the XML string when the target is a column.
     */
    private class Write extends JavaProxyMethod
    {
        private final Class<?>[] WRITE_SIG = { RowSet.class };
        
        public Write()
        {
            mSig = WRITE_SIG;
        }

        @Override        
        public void execute(JavaProxyClass jpc, Request request, JavaProxyClientCallbacks callbacks)
        {
            int i = -1;
            int j = -1;
            RowSet rowSet = null;
            String xml = null;
            XQueryDestJPC me = (XQueryDestJPC) jpc;
            try {
                // A null writer means no document is open, so the first Write after SetParameters
                // or after a closing Write starts the pipeline, opens the writer on the pipeline's
                // output stream and writes the opening table element with any namespaces.
                if ( null == me.mXMLWriter ) {
                    if ( null == me.mXMLOutputFactory ) {
                        // The factory is created once and kept across documents.
                        me.mXMLOutputFactory = XMLOutputFactory.newInstance();
                    }
                    // SetParameters must have built a pipeline before the first Write; a failed
                    // start is reported with the pipeline's stored exception.
                    if ( ! me.mPipeline.start()) {
                        throw new Throwable(me.mPipeline.getException());
                    }
                    me.mXMLWriter = me.mXMLOutputFactory.createXMLStreamWriter(me.mPipeline.getOutputStream());
                    if ( me.mXMLDecl ) {
                        me.mXMLWriter.writeStartDocument();
                    }
                    me.mXMLWriter.writeStartElement("table");
                    if ( null != me.mNamespaces ) {
                        for ( i = 0; i < me.mNamespaces.getRowCount(); i++ ) {
                            String prefix = (String) me.mNamespaces.getObject(i, 0);
                            String uri = (String) me.mNamespaces.getObject(i, 1);
                            me.mXMLWriter.writeNamespace(prefix, uri);
                        }
                    }
                }
                rowSet = (RowSet) request.getParameter(0);
                if ( null != rowSet && 0 != rowSet.getRowCount() ) {
                    for ( i = 0; i < rowSet.getRowCount(); i++ ) {
                        me.mXMLWriter.writeStartElement("row");
                        // A failure stored in the pipeline is checked once per row, so a broken
                        // stage ends the batch early instead of after all rows are written.
                        if ( null != me.mPipeline.getException() ) {
                            throw me.mPipeline.getException();
                        }
                        // The row set's own column count drives this loop, so it must not exceed
                        // the count given to SetInputItems. Each value becomes an element named
                        // for its column, left empty when the value is null or empty; a null in
                        // column "id" gives <id/>.
                        for ( j = 0; j < rowSet.getColumnCount(); j++ ) {
                            Object obj = rowSet.getObject(i, j);
                            String value = null;
                            
                            //  Date columns are formatted with their pattern;
                            //   all other values are taken as strings.
                            if ( null != obj && me.mDate[j] ) {
                                // Date columns need a value the format accepts, such as a Date or
                                // a Number.
                                value = me.mDateFormats[j].format(obj);
                            } else {
                                value = (String) obj;
                            }
                            if ( null == value || 0 == value.length() ) {
                                me.mXMLWriter.writeEmptyElement(me.mColumnNames[j]);
                            }
                            else {
                                me.mXMLWriter.writeStartElement(me.mColumnNames[j]);
                                me.mXMLWriter.writeCharacters(value);
                                me.mXMLWriter.writeEndElement();
                            }
                        }
                        me.mXMLWriter.writeEndElement();
                    }
                } else {
                    // An empty or null row set ends the document, which closes the open table
                    // element whether or not the declaration was written.
                    me.mXMLWriter.writeEndDocument();
                    me.mXMLWriter.flush();
                    me.mXMLWriter.close();
                    // Clearing the writer makes the next Write start a new document.
                    me.mXMLWriter = null;
                    // The pipeline is joined before its string result is read and before it is
                    // stopped.
                    mPipeline.join();
                    if ( mStringTarget ) {
                        PipelineTransform pipeline = me.mPipeline;
                        // The string stage is the last link of the chain, reached by following
                        // each next transform, and its text is the whole document.
                        while ( null != pipeline.getNextTransform() ) {
                            pipeline = pipeline.getNextTransform();
                        }
                        StringOutputPT stringPipe = (StringOutputPT) pipeline;
                        xml = stringPipe.toString();
                    }
                    mPipeline.stop();
                    // A failure recorded while the pipeline ran is thrown only after the string
                    // has been read and the stages stopped.
                    if ( null != me.mPipeline.getException() ) {
                        throw me.mPipeline.getException();
                    }
                }
                // Every successful call replies with one parameter, which holds the XML text only
                // for the closing Write to a column target and is null otherwise.
                Response response = request.createResponse();
                response.addParameter(xml);
                request.respond(response);
                response = null;
                rowSet = null;
                
            } catch ( Throwable ex ) {
                // A stored pipeline failure is reported in preference to the exception caught
                // here.
                Throwable pipelineThrowable = null == me.mPipeline ? null : me.mPipeline.getException();
                if ( null != pipelineThrowable ) {
                    callbacks.sendException(request, mLogger, "The WriteXML thread has exited unexpectedly.", pipelineThrowable);
                } else {
                    callbacks.sendException(request, mLogger, "Write received exception.", ex);
                }
            } finally {
                rowSet = null;
            }
        }
    }
    
    private int mColumns = 0;
    /**
     * mColumnNames, mDate and mDateFormats are parallel arrays of length mColumns, filled by
     * SetInputItems.
     */
    private String[] mColumnNames = null;
    private boolean[] mDate = null;
    /**
     * False when the XMLDecl option was given, in which case Write skips the start-document call.
     */
    private boolean mXMLDecl = true;
    private SimpleDateFormat[] mDateFormats = null;
    RowSet mNamespaces = null;
    XMLOutputFactory mXMLOutputFactory = null;
    /**
     * Non-null only while a document is open, from the first Write until the closing Write.
     */
    XMLStreamWriter mXMLWriter = null;
    /**
     * Head of the chain of stages built by SetParameters; Write writes into it and Stop clears it.
     */
    private PipelineTransform mPipeline = null;
    /**
     * True when the XML_Column option chose string output, so the closing Write returns the
     * document text.
     */
    private boolean mStringTarget = false;
    
    public XQueryDestJPC(JavaProxyVM javaProxyVM)
    {
        super(javaProxyVM);
        // Each remote method is registered under the name callers use; all of them share this
        // object's state, so SetInputItems and SetParameters must come before Write.
        mClassName = "XQueryDest";
        this.insert("GetVersion", new GetVersion());
        this.insert("SetInputItems", new SetInputItems());
        this.insert("SetNamespaces", new SetNamespaces());
        this.insert("SetParameters", new SetParameters());
        this.insert("Stop", new Stop());
        this.insert("Write", new Write());
    }
}

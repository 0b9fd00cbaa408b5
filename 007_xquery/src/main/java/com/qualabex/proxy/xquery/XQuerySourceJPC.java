package com.qualabex.proxy.xquery;

import com.qualabex.java.proxy.JavaProxyClass;
import com.qualabex.java.proxy.JavaProxyClientCallbacks;
import com.qualabex.java.proxy.JavaProxyMethod;
import com.qualabex.java.proxy.JavaProxyVM;
import com.qualabex.java.proxy.PathToStream;
import com.qualabex.wlp.Octet;
import com.qualabex.wlp.Request;
import com.qualabex.wlp.Response;
import com.qualabex.wlp.RowSet;
import com.qualabex.wlp.WLPBase;
import com.qualabex.xmlconverter.ConvertToXML;
import com.qualabex.xmlconverter.ConverterFactory;
import com.qualabex.xmlconverter.ConverterResolver;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.version.Version;
import com.qualabex.xquery.util.XQueryException;
import com.qualabex.xquery.xqj.DDXQDataSource;
import com.qualabex.xquery.xqj.ExtEmbeddedConnection;

import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xquery.XQConnection;
import javax.xml.xquery.XQConstants;
import javax.xml.xquery.XQExpression;
import javax.xml.xquery.XQItemType;
import javax.xml.xquery.XQSequence;
import javax.xml.xquery.XQStaticContext;

public class XQuerySourceJPC extends JavaProxyClass
{
	/**
	 * The XQuery data source looks this resolver up by class name; it passes collection URIs to
	 * the converter factory's resolver.
	 */
	public static class ConverterCollectionResolver implements URIResolver
	{
		/**
		 * Does nothing.
		 */
		public void Resolver() {
		}

		@Override
		public Source resolve(
			final String		href,
			final String		base
		) throws TransformerException {
			return mBase.resolve(href,  base);
		}

		URIResolver			mBase = new ConverterFactory().newResolver();
	}

	/**
	 * Worker that runs one pass over the source, puts row sets into mOutputQ, and ends after
	 * queueing an empty row set, on a failure recorded in mThrowable, or when mStop is set.
	 */
	private class ReadXML implements Runnable
	{
		private ClassLoader		mLoader = null;
		private XQuerySourceJPC	me = null;

		/**
		 * Primary constructor
		 * 
		 * @param	loader
		 * @param	owner
		 */
		public ReadXML(
			final ClassLoader	loader,
			final XQuerySourceJPC	owner
		) {
			mLoader = loader;
			me = owner;
		}

		/**
		 * The main method, which runs in a separate thread to turn XML into RowSet
		 * records.
		 */
		public void run() {
			boolean			EOF = false;					// End-of-file indicator
			boolean			needReader = true;
			boolean			sentEOF = false;

			ConverterFactory converterfactory = null;
			ConvertToXML	convertToXML = null;
			DDXQDataSource	dataSource = null;
			ParsePosition	datePos = new ParsePosition(0);
			Throwable		ex = null;
			InputStream		inStream = null;
			ConverterResolver resolver = null;
			Result			result = null;
			RowSet			rowSet = null;
			String			sourceURI = null;
			Source			source = null;
			StreamSource	streamSource = null;
			StringBuilder	msgBuf = null;
			String			elementName = null;
			String			parmString = null;
			PathToStream	p2sHelper = null;
			XMLEventReader	xmlEventReader = null;
			XMLEventWriter	xmlEventWriter = null;
			XMLInputFactory	xmlInFactory = null;
			XMLOutputFactory xmlOutFactory = null;

			int				column = 0;
			XQConnection	conn = null;
			XQExpression	expr = null;
			XQItemType		type = null;
			XQItemType		type2 = null;
			XQSequence		sequence = null;
			XQStaticContext	sContext = null;
			int				hit = 0;
			int				row = 0;

			try
			{
				// The context class loader is the one from the thread that called Next(), so the
				// converter and XQuery code see the same classes in this worker thread.
				Thread.currentThread().setContextClassLoader( mLoader );

				if( me.mIsConverter )
				{
					ConverterFactory.unlock( "DFPOWERINVOKEODBCDRIVERS" , null , me.mLicenseCB );
					if( null == me.mCollection)
					{
						// Convert the data behind the URI to XML, either into the staged location or
						// as a stream reader.  A collection() resource is resolved by the XQuery instead.
						{
							try
							{
								converterfactory = new ConverterFactory();
								resolver = converterfactory.newResolver();
								hit = me.mXMLPath.indexOf( "?" );
								if( 0 <= hit )
								{
									sourceURI = me.mXMLPath.substring( hit + 1 );
									parmString = me.mXMLPath.substring( 0 , hit );
								}
								else
								{
									sourceURI = me.mXMLPath;
									parmString = me.mXMLPath;
								}
								source = resolver.resolve( sourceURI , null );
								convertToXML = converterfactory.newConvertToXML(parmString);
								if( null != me.mXMLStaged )
								{
									if( null != me.mXMLStagedStream )
										result = new StreamResult( me.mXMLStagedStream );
									else
										result = new StreamResult( me.mXMLStaged );
									convertToXML.convert( source , result );
									// After staging, the rest of the pass reads the staged copy
									// instead of the original source.
									me.mXMLPath = me.mXMLStaged;
								}
								else
								{
									// The converter already gives a stream reader, so no reader is
									// opened from the path.
									me.mXMLReader = convertToXML.getXMLStreamReader( source );
									needReader = false;
								}
							}
							catch( ConverterException cvex )
							{
								msgBuf = new StringBuilder();
								msgBuf.append( "Failed to convert the data described by the URI '" );
								msgBuf.append( me.mXMLPath );
								msgBuf.append( "' to XML (" );
								msgBuf.append( cvex.getMessage() );
								msgBuf.append( ")" );
								ex = new Exception( msgBuf.toString() , cvex );
								if( null != ex )
								{
									me.mThrowable = ex;
									ex = null;
								}
								EOF = true;
								me.mStop = true;
							}
							catch( TransformerException tcex )
							{
								msgBuf = new StringBuilder();
								msgBuf.append( "Failed to resolve the specified URI '" );
								msgBuf.append( me.mXMLPath );
								msgBuf.append( "' (" );
								msgBuf.append( tcex.getMessage() );
								msgBuf.append( ")" );
								ex = new Exception( msgBuf.toString() , tcex );
								if( null != ex )
								{
									me.mThrowable = ex;
									ex = null;
								}
								EOF = true;
								me.mStop = true;
							}
							catch( XMLStreamException xse )
							{
								msgBuf = new StringBuilder();
								msgBuf.append( "Failed to parse the converted XML  (" );
								msgBuf.append( xse.getMessage() );
								msgBuf.append( ")" );
								ex = new Exception( msgBuf.toString() , xse );
								if( null != ex )
								{
									me.mThrowable = ex;
									ex = null;
								}
								EOF = true;
								me.mStop = true;
							}
							finally
							{
								source = null;
								resolver = null;
								convertToXML = null;
								converterfactory = null;
								if( null != msgBuf )
									msgBuf = null;
								parmString = null;
								sourceURI = null;
							}
						}
					}
					else
						needReader = false;
				}
				else if( null == me.mCollection)
				{
					if( null != me.mXMLStaged )
					{
						// Copy the XML source into the staged location, which is then read from there.
						{
							xmlInFactory = XMLInputFactory.newInstance();
							// External entities are refused, and coalescing makes each text run
							// arrive as a single event for the row parser.
							xmlInFactory.setProperty( XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES , Boolean.FALSE );
							xmlInFactory.setProperty( XMLInputFactory.IS_COALESCING , Boolean.TRUE );
							xmlOutFactory = XMLOutputFactory.newInstance();
							try
							{
								// Inline XML from the XML_Column option takes priority over the
								// XML path.
								if( null == me.mXMLReader )
								{
									p2sHelper = new PathToStream();
									inStream = p2sHelper.URIToInputStream( me.mXMLPath );
									if( null != inStream )
										streamSource = new StreamSource( inStream );
									else
										streamSource = new StreamSource( me.mXMLPath );
									xmlEventReader = xmlInFactory.createXMLEventReader( streamSource );
								}
								else
								{
									xmlEventReader = xmlInFactory.createXMLEventReader( me.mXMLReader );
									me.mXMLReader = null;
								}
								if( null != me.mXMLStagedStream )
									result = new StreamResult( me.mXMLStagedStream );
								else
									result = new StreamResult( me.mXMLStaged );
								xmlEventWriter = xmlOutFactory.createXMLEventWriter( result );
								xmlEventWriter.add( xmlEventReader );
								xmlEventWriter.flush();
							}
							catch( IOException e )
							{
								ex = new Exception( e.getMessage() , e );
								if( null != ex )
									me.mThrowable = ex;
								EOF = true;
								me.mStop = true;
							}
							finally
							{
								xmlInFactory = null;
								inStream = null;
								xmlOutFactory = null;
								p2sHelper = null;
								xmlEventReader = null;
								result = null;
								streamSource = null;
								xmlEventWriter = null;
							}
						}
						// The reader was consumed by the copy, so a new one is opened below from
						// the staged copy.
						me.mXMLPath = me.mXMLStaged;
					}
				}
				else
					needReader = false;

				// A reader is opened from the path only when no earlier step supplied one and no
				// failure has set mStop.
				if( needReader && null == me.mXMLReader && false == me.mStop )
				{
					try
					{
						p2sHelper = new PathToStream();
						inStream = p2sHelper.URIToInputStream( me.mXMLPath );
						if( null != inStream )
							streamSource = new StreamSource( inStream );
						else
							streamSource = new StreamSource( me.mXMLPath );
					}
					catch( IOException e )
					{
						ex = new Exception( e.getMessage() , e );
						if( null != ex )
							me.mThrowable = ex;
						EOF = true;
						me.mStop = true;
					}
					finally
					{
						inStream = null;
						p2sHelper = null;
						ex = null;
					}
					if( false == me.mStop )
					{
						xmlInFactory = XMLInputFactory.newInstance();
						xmlInFactory.setProperty( XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES , Boolean.FALSE );
						xmlInFactory.setProperty( XMLInputFactory.IS_COALESCING , Boolean.TRUE );
						try
						{
							me.mXMLReader =xmlInFactory.createXMLStreamReader( streamSource );
						}
						catch( XMLStreamException xsex )
						{
							msgBuf = new StringBuilder();
							msgBuf.append( "The XML file '" );
							msgBuf.append( me.mXMLPath );
							msgBuf.append( "' could not be read (" );
							msgBuf.append( xsex.getMessage() );
							msgBuf.append( ")." );
							ex = new Exception( msgBuf.toString() , xsex );
							if( null != ex )
								me.mThrowable = ex;
							EOF = true;
							me.mStop = true;
						}
						finally
						{
							ex = null;
						}
					}
				}

				if( false == me.mStop )
				{
					// Without an XQuery, the XML reader is turned into rows directly.
					if( null != me.mXQueryPath || null != me.mXQueryString )
					{
						// Run the XQuery over the bound collection variable or the document context item.
						{
							dataSource = new DDXQDataSource();

							// The resolver is named by its binary class name, with "$" for the
							// nested class, so renaming or moving ConverterCollectionResolver must
							// be matched in this string.
							if( null != me.mCollection)
								dataSource.setDocumentUriResolver( "com.qualabex.proxy.xquery.XQuerySourceJPC$ConverterCollectionResolver" );
							conn = dataSource.getConnection();
							if( conn instanceof ExtEmbeddedConnection )
							{
								ExtEmbeddedConnection eConn = (ExtEmbeddedConnection)conn;
								eConn.unlock( "DFPOWERINVOKEODBCDRIVERS" );
							}
							expr = conn.createExpression();
							// The variable named by Collection_Var is bound to the XML URI as an
							// xs:string.
							if( null != me.mCollection)
								expr.bindString( new QName( me.mCollection ) , me.mXMLPath , conn.createAtomicType( XQItemType.XQBASETYPE_STRING ) );
							else
							{
								// The context item is declared as a document node holding an
								// untyped element, matching the document bound below; deferred
								// mode lets the stream reader be bound without reading it first.
								sContext = conn.getStaticContext();
								type = conn.createElementType( null , XQItemType.XQBASETYPE_UNTYPED );
								type2 = conn.createDocumentElementType( type );
								sContext.setContextItemStaticType( type2 );
								sContext.setBindingMode( XQConstants.BINDING_MODE_DEFERRED );
								expr = conn.createExpression( sContext );
								expr.bindDocument( XQConstants.CONTEXT_ITEM , me.mXMLReader , null );
							}
							// An XQueryString option takes priority over an XQuery file when both
							// are set.
							if( null == me.mXQueryString )
								sequence = expr.executeQuery( me.mXQueryPathReader );
							else
								sequence = expr.executeQuery( me.mXQueryString);

							// With both a collection and a staging location, the query result is
							// written to the staged copy and then read back from there; otherwise
							// the result sequence is read as a stream.
							if( null != me.mCollection && null != me.mXMLStaged )
							{
								if( null != me.mXMLStagedStream )
									result = new StreamResult( me.mXMLStagedStream );
								else
									result = new StreamResult( me.mXMLStaged );
								sequence.writeSequenceToResult(result);
								// The path now points at the staged query result, which is what
								// the row parser reads.
								me.mXMLPath = me.mXMLStaged;
								xmlInFactory = XMLInputFactory.newInstance();
								xmlInFactory.setProperty( XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES , Boolean.FALSE );
								xmlInFactory.setProperty( XMLInputFactory.IS_COALESCING , Boolean.TRUE );
								try
								{
									p2sHelper = new PathToStream();
									inStream = p2sHelper.URIToInputStream( me.mXMLPath );
									if( null != inStream )
										streamSource = new StreamSource( inStream );
									else
										streamSource = new StreamSource( me.mXMLPath );
									me.mXMLReader =xmlInFactory.createXMLStreamReader( streamSource );
								}
								catch( IOException e )
								{
									ex = new Exception( e.getMessage() , e );
									if( null != ex )
										me.mThrowable = ex;
									EOF= true;
									me.mStop = true;
								}
								catch( XMLStreamException xsex )
								{
									msgBuf = new StringBuilder();
									msgBuf.append( "The XML file '" );
									msgBuf.append( me.mXMLPath );
									msgBuf.append( "' could not be read (" );
									msgBuf.append( xsex.getMessage() );
									msgBuf.append( ")." );
									ex = new Exception( msgBuf.toString() , xsex );
									if( null != ex )
										me.mThrowable = ex;
									EOF = true;
									me.mStop = true;
								}
								finally
								{
									inStream = null;
									p2sHelper = null;
									streamSource = null;
									ex = null;
								}
							}
							else
								me.mXMLReader = sequence.getSequenceAsStream();
						}
					}
				}

				// Skip the root element; the next start element names the RowSet rows
				while( false == EOF && null == elementName )
				{
					switch( me.mXMLReader.getEventType() )
					{
					// The root closes or the document ends before any child appears, so no rows
					// are read and an empty row set is queued.
					case XMLStreamConstants.END_ELEMENT:
					case XMLStreamConstants.END_DOCUMENT:
						EOF = true;
						break;

					case XMLStreamConstants.START_ELEMENT:
						// The first start element is the document root and is only remembered; the
						// second one names the element that forms each RowSet row.
						if( null == parmString )
							parmString = me.mXMLReader.getName().toString();
						else
							elementName = me.mXMLReader.getName().toString();
						break;
					}
					if( null == elementName )
					{
						if( me.mXMLReader.hasNext() )
							me.mXMLReader.next();
						else
							EOF = true;
					}
				}

				while( false == me.mStop )
				{
					// Once the data has ended, a fixed row set with zero rows is built; Next()
					// hands it to the client as the end marker.
					if( EOF )
						rowSet = WLPBase.newFixedRowSet( 0 , me.mOutputItemTypes );
					else
						rowSet = WLPBase.newExpandingRowSet( me.mOutputItemTypes );
					row = 0;
					column = 0;
					// Each row set holds at most mRowSetRows rows (500 by default); the remaining
					// rows go into later row sets.
					while( false == EOF && row < me.mRowSetRows )
					{
						boolean				inRow = false;
						boolean				needRow = true;
						int					nested = 0;
						String elementQName = "";
						String		element = "";
						String		strValue = "";

						while( false == EOF && needRow && false == me.mStop )
						{
							switch( me.mXMLReader.getEventType() )
							{
							case XMLStreamConstants.END_DOCUMENT:
								EOF = true;
								break;

							case XMLStreamConstants.CDATA:
							case XMLStreamConstants.CHARACTERS:
								if( 0 != element.length() && 0 == nested )
								{
									strValue = me.mXMLReader.getText();
									strValue = strValue.trim();
									if( 0 < strValue.length() )
									{
										// Trimmed text pieces of one column element are joined
										// with single spaces; for example, "a" followed by "b"
										// gives "a b".
										if( 0 < parmString.length() )
											parmString = parmString.concat( " " );
										parmString = parmString.concat(strValue);
									}
								}
								break;

							case XMLStreamConstants.START_ELEMENT:
								// Inside a skipped subtree or below a column element, only the
								// depth is counted; text at this depth is never collected.
								if( 0 != nested )
									nested++;
								else if( false == inRow )
								{
									// Ok, not currently in a row, so verify that we're in fact entering a row
									strValue = me.mXMLReader.getName().toString();
									// Start elements before the row element is seen, such as other
									// siblings, are passed over without entering a row.
									if( 0 == elementName.compareTo( strValue ) )
										inRow = true;
								}
								else if( 0 == element.length() )
								{
									element = me.mXMLReader.getName().getLocalPart();
									elementQName = me.mXMLReader.getName().getPrefix();
									if( 0 != elementQName.length() )
										elementQName = elementQName.concat( ":" );
									elementQName = elementQName.concat(element);

									column = 0;
									nested = 1;
									// A child element matches a column by its local name or by
									// "prefix:local"; for example, <ns:price> matches a column
									// named "price" or "ns:price".
									while( column < mOutputItemCount )
									{
										if(    0 == me.mOutputItemNames[ column ].compareTo( element )
											|| 0 == me.mOutputItemNames[ column ].compareTo( elementQName ) )
										{
											nested = 0;
											parmString = "";
											break;
										}
										column++;
									}
									// No column matched, so nested stays 1 and the whole subtree
									// of this child is skipped until its matching end element.
									if( 0 < nested )
										element = "";
								}
								else
									nested++;
								break;

							case XMLStreamConstants.END_ELEMENT:
								if( 0 < nested )
									nested--;
								else if( inRow )
								{
									strValue = me.mXMLReader.getName().toString();
									// Both names come from QName.toString(), so a namespaced row
									// element compares in "{uri}local" form on both sides.
									if( 0 == elementName.compareTo( strValue ) )
									{
										needRow = false;
										row++;
										mLogger.debug( "Have row {}." , row );
									}
									else if( 0 != element.length() && 0 != parmString.length() )
									{
										Object obj = null;
										// Only these words count as true, in any case; every other
										// non-empty text gives false.
										if( Boolean.class == me.mOutputItemTypes[ column ] )
										{
											if(    parmString.equalsIgnoreCase( "true" )
												|| parmString.equalsIgnoreCase( "t" )
												|| parmString.equalsIgnoreCase( "yes" )
												|| parmString.equalsIgnoreCase( "y" )
												|| parmString.equalsIgnoreCase( "1" )
												|| parmString.equalsIgnoreCase( "on" ) )
												obj = new Boolean( true );
											else
												obj = new Boolean( false );
										}
										// This is a separate if, not an else-if, so a Boolean
										// column keeps the value set above. A Long column whose
										// text is not an integer throws here and ends the thread
										// through the outer catch.
										if( Date.class == me.mOutputItemTypes[ column ] )
										{
											// The shared ParsePosition must be reset for every
											// value, or parsing would start where the previous
											// value stopped.
											datePos.setIndex( 0 );
											Date dt = me.mOutputDateFormats[ column ].parse( parmString , datePos );
											// 0x2e is '.', so fractional seconds left over after
											// the pattern are added by hand rather than failing
											// the parse.
											if(    datePos.getIndex() != parmString.length()
												&& 0x2e == parmString.codePointAt( datePos.getIndex() ) )
											{
												String millStr = parmString.substring( datePos.getIndex() + 1 );
												long millisecs;
												try
												{
													// Pads or cuts the fraction to exactly three digits,
													// so ".5" gives 500 ms and ".123456" gives 123 ms;
													// text that is not all digits, such as "12Z", gives
													// 0.
													millisecs = Long.parseLong( ( millStr + "000" ).substring( 0 , 3 ) );
												}
												catch( NumberFormatException nfex )
												{
													millisecs = 0;
												}
												dt.setTime( dt.getTime() + millisecs );
											}
											obj = dt;
											dt = null;
										}
										else if( Long.class == me.mOutputItemTypes[ column ] )
											obj = new Long( parmString );
										else if( String.class == me.mOutputItemTypes[ column ] )
											obj = parmString;
										// column still holds the index matched at this element's
										// start, because the match loop breaks without moving it
										// on.
										rowSet.setObject( row , column , obj );
									}
									// Reset after every child end and after the row end, so no
									// text carries over into the next column or row.
									parmString = "";
									element = "";
								}
								break;
							}

							// The current event is handled before advancing, so the first event
							// seen is the one the reader was already on.
							if( false == EOF )
							{
								if( me.mXMLReader.hasNext() )
									me.mXMLReader.next();
								else
									EOF = true;
							}
						}
						if( me.mStop )
							break;
					}

					// On Stop, the partly filled row set is dropped instead of queued.
					if( me.mStop )
						return;

					// An empty RowSet marks the end of the data
					if( 0 == row )
						sentEOF = true;
					mLogger.debug( "Writing {} rows." , row );
					boolean inserted = false;
					// The short offer timeout is repeated so that a Stop sets mStop and is noticed
					// even while the queue is full; interrupts are ignored here.
					while( false == inserted && false == me.mStop )
					{
						try
						{
							inserted = me.mOutputQ.offer( rowSet , 5 , TimeUnit.MILLISECONDS );
						}
						catch( InterruptedException ex1 ) {}
					}

					// The empty row set has been queued, so there is no more data to read.
					if( sentEOF )
						return;
				}
			}
			catch( Throwable ex1 )
			{
				me.mThrowable = ex1;
				// A failure during a Stop is usually caused by the interrupt, so it is dropped
				// unless debug logging is on.
				if( me.mStop && false == mLogger.isDebugEnabled() )
				{
					me.mThrowable = null;
					return;
				}
				msgBuf = new StringBuilder();
				msgBuf.append( "ReadXML() received exception on row " );
				msgBuf.append( row );
				msgBuf.append( "." );
				msgBuf.append( me.mEol );
				msgBuf.append( "Exception: " );
				msgBuf.append( ex1.getClass().getName() );
				if( null != ex1.getMessage() )
				{
					msgBuf.append( me.mEol );
					msgBuf.append( ex1.getMessage() );
				}
				if( mLogger.isDebugEnabled() )
				{
					msgBuf.append( me.mEol );
					msgBuf.append( "StackTrace: " );
					for( StackTraceElement stackLine : ex1.getStackTrace() )
					{
						msgBuf.append( me.mEol );
						msgBuf.append( stackLine.toString() );
					}
					mLogger.debug( "{}" , msgBuf );
				}
				// While not stopping, the recorded failure is replaced by one carrying the
				// assembled message, which Next() rethrows to the client.
				if( false == me.mStop )
				{
					ex = new Exception( msgBuf.toString() );
					if( null != ex )
						me.mThrowable = ex;
				}
			}
			finally
			{
				// The reader is cleared on every exit, so another pass needs a new XML_Column or
				// XML source.
				mLoader = null;
				dataSource = null;
				rowSet = null;
				elementName = null;
				conn = null;
				me.mXMLReader = null;
			}
		}
	}

	/**
	 * This class provides the Java proxy method that reports the proxy version
	 * and the versions of its dependencies, returning all in a row set.
	 */
	private class GetVersion extends JavaProxyMethod
	{
		/** The method signature is required and "cached" for our reference. */
		private final Class<?>[] GETVERSION_SIG = new Class[0];

		/**
		 * Standard constructor.
		 */
		public GetVersion()
		{
			mSig = GETVERSION_SIG;
		}

		/**
		 * Standard execution method.
		 * 
		 * @param	jpc			The class to which this method belongs.
		 * @param	request		The command from the WLP client.
		 * @param	callbacks	Used for thrown exceptions.
		 */
		public void execute(
			JavaProxyClass			jpc,
			Request					request,
			JavaProxyClientCallbacks callbacks
		) {
			// Proxy, XMLConverter and XQuery versions are put into the row set below.
			Class<?>[] columnTypes =
			{
				String.class , String.class
			};

			try
			{
				String proxiesVersion = BuildInfo.getFullVersion();
				String XMLConverterVersion = Version.getFullProductName();
				String XQueryVersion = com.qualabex.xquery.Version.getFullProductName();

				// Three rows of (component, version).
				RowSet versionRowSet = WLPBase.newFixedRowSet( 3 , columnTypes );
				versionRowSet.setObject( 0 , 0 , "Proxies" );
				versionRowSet.setObject( 0 , 1 , proxiesVersion );
				versionRowSet.setObject( 1 , 0 , "XMLConverter" );
				versionRowSet.setObject( 1 , 1 , XMLConverterVersion );
				versionRowSet.setObject( 2 , 0 , "XQuery" );
				versionRowSet.setObject( 2 , 1 , XQueryVersion );

				request.respond( new Object[] { versionRowSet } );
			}
			catch( XQueryException ex )
			{
				callbacks.sendException( request , XQuerySourceJPC.this.mLogger , "Failed to retrieve XQuery version." , ex );
			}
		}
	}

	/**
	 * This class forms the Next() method of the proxy instance.  Its used for fetching RowSet records.
	 */
	private class Next extends JavaProxyMethod
	{
		/** The method signature is required and "cached" for our reference. */
		private final Class<?>[] NEXT_SIG = new Class[0];

		/**
		 * Standard constructor.
		 */
		public Next()
		{
			mSig = NEXT_SIG;
		}

		/**
		 * Standard execution method.  Not much to it since the work is done by a separate thread.
		 * This just creates the thread its necessary and reads the incoming queue. 
		 * 
		 * @param	jpc			The class to which this method belongs.
		 * @param	request		The command from the WLP client.
		 * @param	callbacks	Used for thrown exceptions.
		 */
		public void execute(
			final JavaProxyClass	jpc,
			final Request			request,
			final JavaProxyClientCallbacks callbacks
		) {
			RowSet			rowSet = null;
			Response		response = request.createResponse();
			XQuerySourceJPC	me = (XQuerySourceJPC)jpc;

			try
			{
				// The worker starts on the first Next() call and then serves all later calls until
				// it is stopped.
				if( null == me.mThread )
				{
					ReadXML reader = new ReadXML( Thread.currentThread().getContextClassLoader(), me );
					me.mThread = new Thread( reader );
					me.mThread.start();
				}

				while( true )
				{
					if( null == rowSet )
					{
						try
						{
							rowSet = me.mOutputQ.poll( 5 , TimeUnit.MILLISECONDS );
							// When a row set has arrived, or the worker is still running, the loop
							// goes round again; a worker that has ended with an empty queue has
							// its recorded failure rethrown here.
							if( null != rowSet || null != me.mThread && false != me.mThread.isAlive() )
								continue;
							if( null != me.mThrowable )
								throw ( me.mThrowable );
						}
						catch( InterruptedException iex )
						{
							continue;
						}
					}

					// Package up the output parameter(s) and send the record to the client
					response.addParameter( rowSet );
					request.respond( response );
					rowSet = null;

					return;
				}
			}
			catch( Throwable ex1 )
			{
				// The message depends on whether the failure came from the worker thread or from
				// this call.
				if( null != me.mThrowable )
					callbacks.sendException( request , XQuerySourceJPC.this.mLogger , "The ReadXML thread has exited unexpectedly." , ex1 );
				else
					callbacks.sendException( request , XQuerySourceJPC.this.mLogger , "Next() received exception." , ex1 );
			}
			finally
			{
				rowSet = null;
			}
		}
	}

	/**
	 * This class represents the SetOutputItems() method of this proxy instance.  It does not retrieve
	 * data, but it does populate the name of each column and the data type that it holds.  For a
	 * Date column it also takes the format pattern, defaulting to yyyy-MM-dd'T'HH:mm:ss if not provided.
 */
	private class SetOutputItems extends JavaProxyMethod
	{
		private final Class<?>[] SETOUTPUTITEMS_SIG =
		{
			RowSet.class
		};

		/**
		 * Standard constructor.
		 */
		public SetOutputItems()
		{
			mSig = SETOUTPUTITEMS_SIG;
		}

		/**
		 * Standard execution method.  Fill in the internal stuff, and return nothing.
		 * 
		 * @param	jpc			The class to which this method belongs.
		 * @param	request		The command from the WLP client.
		 * @param	callbacks	Used for thrown exceptions.
		 */
		public void execute(
			JavaProxyClass			jpc,
			Request					request,
			JavaProxyClientCallbacks callbacks
		) {
			XQuerySourceJPC			me = (XQuerySourceJPC)jpc;

			try
			{
				RowSet parms = (RowSet)request.getParameter( 0 );
				// The assignment also sets mOutputItemCount; a missing or empty parameter leaves
				// the earlier column arrays in place.
				if( null == parms || 0 == ( me.mOutputItemCount = parms.getRowCount() ) )
					request.respondWithError( 105 , "No output parameters were defined." );
				else
				{
					Object				obj = null;

					me.mOutputItemNames = new String[ me.mOutputItemCount ];
					me.mOutputItemTypes = new Class<?>[ me.mOutputItemCount ];
					me.mOutputItemMaxChars = new int[ me.mOutputItemCount ];
					me.mOutputDateFormats = new SimpleDateFormat[ me.mOutputItemCount ];
					// Deconstruct the incoming RowSet of columns
					for( int i = 0 ; i < me.mOutputItemCount ; i++ )
					{
						// Each parameter row holds the column name, an Octet type code, the
						// maximum characters, and for Date columns an optional format pattern.
						me.mOutputItemNames[ i ] = ( String )parms.getObject( i , 0 );

						Octet type = ( Octet )parms.getObject( i , 1 );
						me.mOutputItemTypes[ i ] = WLPBase.cTypeToClass( type.intValue() );
						me.mOutputItemMaxChars[ i ] = (Integer)parms.getObject( i , 2 );
						if( Date.class == me.mOutputItemTypes[ i ] )
						{
							obj = parms.getObject( i , 3 );
							if( null == obj )
								me.mOutputDateFormats[ i ] = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss" );
							else
								try
								{
									// A pattern that SimpleDateFormat rejects falls back to the
									// default pattern.
									me.mOutputDateFormats[ i ] = new SimpleDateFormat( obj.toString() );
								}
								catch( IllegalArgumentException ex1 )
								{
									me.mOutputDateFormats[ i ] = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss" );
								}
							me.mOutputDateFormats[ i ].setLenient( true );
							// Dates without a zone are read as UTC, not in the server's zone.
							me.mOutputDateFormats[ i ].setTimeZone( TimeZone.getTimeZone( "UTC" ) );
						}
					}
					// A worker that has already run is stopped, because the column layout has
					// changed. Stop also clears the source, staging and XQuery settings, so
					// SetParameters must be sent again.
					if( null != me.mThread )
					{
						Stop stop = new Stop();
						stop.execute( jpc , null , callbacks );
						stop = null;
						me.mThread = null;
					}
					// Clears any failure left from the previous run, so the next Next() starts
					// clean.
					me.mThrowable = null;
					request.respond( new Object[] {} );
				}
			}
			catch( Throwable ex )
			{
				callbacks.sendException( request , XQuerySourceJPC.this.mLogger , "SetOutputItems() received exception." , ex );
			}
		}
	}

	/**
	 * This class represents the SetParameters() method of this proxy instance.  It reads the options
	 * that name the XML source, the XQuery and the staging location, which are the input for the
	 * Next() method.
 */
	private class SetParameters extends JavaProxyMethod
	{
		/** The method signature is required for our reference. */
		private final Class<?>[] SETPARAMETERS_SIG =
		{
			RowSet.class
		};

		/**
		 * Standard constructor.
		 */
		public SetParameters()
		{
			mSig = SETPARAMETERS_SIG;
		}

		/**
		 * Standard execution method.  Parse the incoming row set's options, and return nothing.
		 * 
		 * @param	jpc			The class to which this method belongs.
		 * @param	request		The command from the WLP client.
		 * @param	callbacks	Used for thrown exceptions.
		 */
		public void execute(
			JavaProxyClass			jpc,
			Request					request,
			JavaProxyClientCallbacks callbacks
		) {
			int				hit = 0;
			String			optName = null;
			String			optValue = null;
			PathToStream	p2sHelper = null;
			StringReader	reader = null;
			RowSet			parms = null;
			XMLInputFactory	xmlFactory = null;
			XQuerySourceJPC	me = (XQuerySourceJPC)jpc;

			try
			{
				// Deconstruct the incoming row set of options
				{
					try
					{
						parms = (RowSet)request.getParameter( 0 );
						if( null != parms )
						{
							for( int i = 0 ; i < parms.getRowCount() ; i++ )
							{
								optName = (String)parms.getObject( i , 0 );
								optValue = (String)parms.getObject( i , 1 );
								// Options are matched without regard to case and applied in row
								// order, so Collection_Var must come before XML for the path to be
								// converted in collection form.
								if( optName.equalsIgnoreCase( "Collection_Var" ) )
									me.mCollection = optValue;
								else if( optName.equalsIgnoreCase( "RowSet_Rows" ) )
									me.mRowSetRows = Integer.parseInt( optValue );
								else if( optName.equalsIgnoreCase( "RowSets" ) )
									me.mRowSetMax = Integer.parseInt( optValue );
								else if( optName.equalsIgnoreCase( "XML" ) )
								{
									// Permit the optValue to specify potential converter parameters
									String strFile = null;
									String strConvert = null;
									strFile = optValue;
									me.mIsConverter = false;
									if( strFile.startsWith( "converter:" , 0 ) || strFile.startsWith( "adapter:" , 0 ) )
									{
										hit = strFile.indexOf( "?" );
										// With no "?", hit is -1, so strConvert is "" and strFile
										// keeps the whole value.
										strConvert = strFile.substring( 0 , hit + 1 );
										strFile = strFile.substring( hit + 1 );
										me.mIsConverter = true;
									}
									try
									{
										p2sHelper = new PathToStream();
										strFile = p2sHelper.pathToURI( strFile , null != me.mCollection );
									}
									catch( IOException e )
									{
										request.respondWithError( 105 , "The XML path '" + optValue + "' could not be deciphered (" + e.getMessage() + ")." );
										return;
									}
									finally
									{
										p2sHelper = null;
										// This runs on the error path too, so mXMLPath is rebuilt
										// from the unconverted path before the error response is
										// sent.
										me.mXMLPath = "";
										if( null != strConvert )
										{
											me.mXMLPath = me.mXMLPath.concat( strConvert );
											strConvert = null;
										}
										if( null != strFile )
										{
											me.mXMLPath = me.mXMLPath.concat( strFile );
											strFile = null;
										}
									}
								}
								else if( optName.equalsIgnoreCase( "XML_Column" ) )
								{
									try
									{
										xmlFactory = XMLInputFactory.newInstance();
										xmlFactory.setProperty( XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES , Boolean.FALSE );
										xmlFactory.setProperty( XMLInputFactory.IS_COALESCING , Boolean.TRUE );
										reader = new StringReader( optValue );
										// The option value is itself the XML text; its reader
										// replaces any earlier one.
										me.mXMLReader = xmlFactory.createXMLStreamReader( reader );
									}
									catch( XMLStreamException xse )
									{
										request.respondWithError( 105 , "The XML stream could not be read (" + xse.getMessage() + ")." );
										return;
									}
									finally
									{
										xmlFactory = null;
										reader = null;
									}
								}
								else if( optName.equalsIgnoreCase( "XMLConverters" ) )
									me.mLicenseCB = new XMLConverterLicense( optValue );
								else if( optName.equalsIgnoreCase( "XML_Staged" ) )
								{
									try
									{
										p2sHelper = new PathToStream();
										me.mXMLStaged = p2sHelper.pathToURI( optValue , false );
										// The staged output stream is opened now, when the option
										// is set, not when the worker starts.
										me.mXMLStagedStream = p2sHelper.URIToOutputStream( me.mXMLStaged );
									}
									catch( IOException e )
									{
										request.respondWithError( 105 , "The staged XML path '" + optValue + "' is invalid (" + e.getMessage() + ")." );
										return;
									}
									finally
									{
										p2sHelper = null;
									}
								}
								else if( optName.equalsIgnoreCase( "XQuery" ) )
								{
									try
									{
										p2sHelper = new PathToStream();
										me.mXQueryPath = p2sHelper.pathToURI( optValue , false );
										// The XQuery file is opened now and read only once, by
										// executeQuery.
										me.mXQueryPathReader = p2sHelper.URIToFileReader( me.mXQueryPath );
									}
									catch( IOException e )
									{
										request.respondWithError( 105 , "The given XQuery file '" + optValue + "' could not be read (" + e.getMessage() + ")." );
										return;
									}
									finally
									{
										p2sHelper = null;
									}
								}
								else if( optName.equalsIgnoreCase( "XQueryString" ) )
									me.mXQueryString = optValue;
								else
								{
									// An unknown option stops processing; options that came before
									// it in the row set stay applied.
									request.respondWithError( 105 , "The option '" + optName + "' is unknown." );
									return;
								}
							}
						}
						request.respond( new Object[] {} );
					}
					catch( NumberFormatException ex )
					{
						request.respondWithError( 105 , "The option '" + optName + "' requires a positive integer.  Received '" + optValue + "'" );
					}
				}
			}
			finally
			{
				optName = null;
				optValue = null;
				parms = null;
				xmlFactory = null;
			}
		}
	}

	/**
	 * This class provides the Java proxy method that stops the reading thread
	 * and resets the source settings.
	 */
	private class Stop extends JavaProxyMethod
	{
		/**
		 * The method signature is required for our reference, but the signature
		 * is empty, so that's what we do.
		 */
		private final Class<?>[] STOP_SIG = new Class[0];

		/**
		 * Standard constructor.
		 */
		public Stop()
		{
			mSig = STOP_SIG;
		}

		/**
		 * Standard stop method, which waits for the reading thread to end and
		 * clears the queue.  An interruption while waiting is ignored.
		 * 
		 * @param	jpc			The class to which this method belongs.
		 * @param	request		The command from the WLP client.
		 * @param	callbacks	Used for thrown exceptions.
		 */
		public void execute(
			JavaProxyClass			jpc,
			Request					request,
			JavaProxyClientCallbacks callbacks
		) {
			XQuerySourceJPC			me = (XQuerySourceJPC)jpc;

			try
			{
				// The flag is set before the interrupt so the worker's loops see it and stop.
				me.mStop = true;
				try
				{
					if( null != me.mThread )
					{
						me.mThread.interrupt();
						// Waits with no time limit for the worker to notice mStop.
						me.mThread.join();
					}
				}
				catch( InterruptedException iex ) {}
				// Row sets that the client has not fetched are thrown away.
				if( null != me.mOutputQ )
					me.mOutputQ.clear();
				// A null request means the call came from SetOutputItems, which sends its own
				// response.
				if( null != request )
					request.respond( new Object[] {} );
			}
			finally
			{
				// mCollection, mIsConverter, mLicenseCB, the row limits and the column layout are
				// kept; mStop is cleared so a later Next() can start a new worker.
				me.mThread = null;
				me.mXMLPath = null;
				me.mXMLStaged = null;
				me.mXMLStagedStream = null;
				me.mXQueryPath = null;
				me.mXQueryString = null;
				me.mStop = false;
			}
		}
	}

	/** The thread which performs XML -> RowSet records. */
	private Thread					mThread = null;

	/** Set to True for the thread to complete. */
	private volatile boolean		mStop = false;

	/** The failure raised by the reading thread, reported by Next(). */
	private volatile Throwable		mThrowable = null;

	/**
	 * The queue of RowSet objects produced by the reading thread.  Its
	 * capacity limits how many row sets wait in it at once.
	 */
	private ArrayBlockingQueue<RowSet>	mOutputQ = null;
	/**
	 * The capacity of the output queue, in row sets.
	 */
	private int						mRowSetMax = 2;
	/**
	 * This setting specifies how many RowSet rows at most are placed into
	 * each RowSet returned by Next().
	 */
	private int						mRowSetRows = 500;
	/**
	 * The number of RowSet columns to produce.
	 */
	private int						mOutputItemCount = 0;
	/**
	 * The collection of column names in the RowSet.  These are used to compare
	 * with XML elements for placing values into proper RowSet columns.
	 */
	private String[]				mOutputItemNames = null;
	/**
	 * These move in parallel with the above, these represent data types.
	 */
	private Class<?>[]				mOutputItemTypes = null;
	/**
	 * This is to be used for populating date columns.  Index 0 is the date
	 * format for column 0.
	 */
	private SimpleDateFormat		mOutputDateFormats[] = null;
	/**
	 * The maximum characters for a string column.  These are saved but not
	 * applied to the values.
	 */
	private int						mOutputItemMaxChars[] = null;
	/**
	 * The single URI from which the XML document is resolved.  If this URI
	 * starts with "converter:" or "adapter:", the part up to "?" holds the
	 * XML Converter options and the rest is the source to convert.
 */
	private String					mXMLPath = null;
	/**
	 * This is the XQuery variable that the XML path is bound to.  This may be
	 * null, which makes for binding the document as the context item instead.
	 */
	private String					mCollection = null;
	/**
	 * True when the XML path starts with "converter:" or "adapter:".
	 */
	private boolean					mIsConverter = false;
	/**
	 * The optional URI where the XML is staged before it is read into
	 * RowSet records.
	 */
	private String					mXMLStaged = null;
	/**
	 * The output stream for the staged XML, if one could be opened.
	 */
	private OutputStream			mXMLStagedStream = null;
	/**
	 * Save the XML reader, which is subsequently run through the XQuery,
	 * if applicable.
	 */
	private XMLStreamReader			mXMLReader = null;
	/**
	 * If present in the function call, this is the XQuery file to resolve.
	 * The results are placed into RowSet records output by Next().
 */
	private String					mXQueryPath = null;
	/**
	 * The reader for the XQuery file.
	 */
	private FileReader				mXQueryPathReader = null;
	/**
	 * The XQuery text, used instead of the XQuery file when set.
	 */
	private String					mXQueryString = null;
	/**
	 * The license callback for the XML Converter, built from the
	 * XMLConverters option.
	 */
	private XMLConverterLicense		mLicenseCB = null;

	/**
	 * Standard constructor, which inserts all the methods that this class supports.
	 * 
	 * @param	javaProxyVM		The parent that formed this proxy class instance.
	 */
	public XQuerySourceJPC( JavaProxyVM javaProxyVM )
	{
		super( javaProxyVM );

		mClassName = "XQuerySource";
		// The queue is built once here, with the default capacity of 2 row sets; the RowSets
		// option sets mRowSetMax later and does not rebuild this queue.
		mOutputQ = new ArrayBlockingQueue<RowSet>( mRowSetMax );

		// The names given here are the method names the client calls.
		insert( "GetVersion" , new GetVersion() );
		insert( "Next" , new Next() );
		insert( "SetOutputItems" , new SetOutputItems() );
		insert( "SetParameters" , new SetParameters() );
		insert( "Stop" , new Stop() );
	}
}

/*
 * Maps a SOAP response back onto output parameters and captures the HTTP response headers.
 * doWithMessage walks each parameter's XPath from the envelope using the recursive
 * serializeEntity, which descends one step per call. At the last step it writes the text, binary
 * content, attribute value or serialized element it reaches to the parameter's output stream.
 * getHeaders returns the captured headers only after doWithMessage has run.
 */
package com.qualabex.proxy.ws;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.activation.DataHandler;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.transform.TransformerException;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMNode;
import org.apache.axiom.om.OMText;
import org.apache.axiom.soap.SOAPMessage;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.ws.WebServiceMessage;
import org.springframework.ws.client.core.WebServiceMessageCallback;
import org.springframework.ws.soap.SoapVersion;
import org.springframework.ws.soap.axiom.AxiomSoapMessage;
import org.springframework.ws.transport.context.TransportContext;
import org.springframework.ws.transport.context.TransportContextHolder;
import org.springframework.ws.transport.http.HttpComponentsConnection;

public class ResponseMessageCallback implements WebServiceMessageCallback {
	/**
	 * Each parameter carries an XPath and the output stream that receives the matched response
	 * value.
	 */
	private ArrayList<WebServiceParameter> mParms = null;
	private SoapVersion mSoapVersion = null;
    Logger mLogger = LoggerFactory.getLogger("DF.WebService.Response");
    /**
     * Stays null unless a transport context and connection were present during doWithMessage.
     */
    protected HttpHeaders mHttpHeaders = null;

	@Override
	public void doWithMessage(WebServiceMessage message) throws IOException, TransformerException {
		AxiomSoapMessage axiomSoapMessage = (AxiomSoapMessage)message;
		SOAPMessage soapMessage = axiomSoapMessage.getAxiomMessage();
		
		try {
			if (mLogger.isDebugEnabled()) {
				mLogger.debug(soapMessage.getSOAPEnvelope().toString());
			}

			// Default to SOAP 1.1.
			if (null == mSoapVersion) mSoapVersion = SoapVersion.SOAP_11;
			
			// Map the elements from the response message back to the output RowSets.			
			if ( (null != mParms) && (0 < mParms.size()) ) {
				// Each parameter is walked independently from the envelope, so several parameters
				// may read the same element.
				for (int i=0; i < mParms.size(); i++) {
					serializeEntity(mParms.get(i), 1, soapMessage.getSOAPEnvelope());
				}
			}
			
			// Capture any response headers and store them for eventual retrieval.
			TransportContext context = TransportContextHolder.getTransportContext();
			if (null != context) {
				HttpComponentsConnection connection = (HttpComponentsConnection)TransportContextHolder.getTransportContext().getConnection();
				if (null != connection) {
					HttpResponse httpResponse = connection.getHttpResponse();
					Header[] headers = httpResponse.getAllHeaders();
					if (null != headers) {
						// A new HttpHeaders replaces any from an earlier call, and repeated header
						// names are kept as multiple values.
						mHttpHeaders = new HttpHeaders();
						for (Header header : headers) {
							mLogger.debug("Capturing response header: '{}'='{}'", header.getName(), header.getValue());
							mHttpHeaders.add(header.getName(), header.getValue());
						}
					}
				}
			}
		} catch (Throwable e) {
			// Any failure, including an IOException from writing a parameter's stream, reaches the
			// caller as a TransformerException.
			throw new TransformerException(e);
		} finally {
			axiomSoapMessage = null;
			soapMessage = null;
		}
	}
	
	public HttpHeaders getHeaders() {
		return mHttpHeaders;
	}
	
	// Iterates through the step tags within the XPath associated with the
	// parameter, navigating all paths and serializing the results to the
	// parameters output stream. Simply terminates if the end of an XPath is
	// not reached.
	private void serializeEntity(WebServiceParameter parm,
			int step, OMElement elem) throws IOException, XMLStreamException {
		OMElement child;
		Iterator<?> children;
		QName qName;
		String value;
		
		try {
			// A child missing at any step ends the walk silently, so a path that is absent from
			// the response writes nothing.
			if (null == elem) return;
			
			int steps;
			// With a step count of 3, the envelope enters at step 1 and stands in for step 0,
			// which is never compared. Children matching steps 1 and 2 are followed, and the
			// element reached at step 3 is written out.
			if (step == (steps=parm.getXPathStepCount())) {
				// ------------------------------------------------------------
				// If we've hit the end of the XPath, serialize the resultant
				// OMElement, binary or Text value to the output stream.
				// ------------------------------------------------------------
				//
				if (null == elem.getFirstElement()) {
					// Reached only by elements that have no child elements; an empty element
					// writes nothing.
					OMNode node = elem.getFirstOMChild();
					if (null != node) {
						
						// Binary text is written raw through its DataHandler; any other content is
						// written as the element's text in UTF-8.
						if ( (OMNode.TEXT_NODE == node.getType()) && ((OMText)node).isBinary() ) {
							OMText text = (OMText)node;
							DataHandler dh = text.getDataHandler();
							dh.writeTo(parm.getOutputStream());
						} else {
							String text;
							if (null != (text = elem.getText())) {
								parm.getOutputStream().write(text.getBytes("utf-8"));
							}														
						}
					}
				} else {
					// Child elements are present, so the target is written as XML markup,
					// including its own tag.
					elem.serialize(parm.getOutputStream());
				}
			} else {
				// ------------------------------------------------------------
				// Otherwise, find the child target and advance to the next
				// tag.
				// ------------------------------------------------------------
				//

				if ( (parm.getXPathIsAttribute()) && (steps==(step+1)) ) {
					// When the final step names an attribute, its value is read from the current
					// element and written as UTF-8, and recursion stops; a missing attribute
					// writes nothing.
					qName = parm.getXPathStep(step);
					if (null != (value = elem.getAttributeValue(qName))) {
						parm.getOutputStream().write(value.getBytes("utf-8"));
					} 
				} else {
					qName = parm.getXPathStep(step);
					int position = parm.getXPathStepPosition(step);
					
					// Jump into the next level of the XPath.
					if (0 < position) {
						// Position is zero-based among same-named children: position 2 matches
						// when stride reaches 2, which is the third child. If fewer children
						// exist, nothing is written.
						if (null != (children = elem.getChildrenWithName(qName))) {
							int stride = 0;
							while (children.hasNext()) {
								Object object = children.next();
								if (position == stride) {
									if (object instanceof OMElement) {
										child = (OMElement) object;
										serializeEntity(parm, step+1, child);
									}
									break;
								}
								stride++;
							}
						}
					} else {
						// Position 0 or lower takes the first match; a null result ends the walk
						// at the top of the next call.
						child = elem.getFirstChildWithName(qName);
						serializeEntity(parm, step+1, child);
					}		
				}
			}
		} finally {
			child = null;
			children = null;
			elem = null;
			parm = null;
			qName = null;
			value = null;
		}
	}

	/**
	 * A null soapVersion becomes SOAP 1.1 when the message is processed.
	 */
	public ResponseMessageCallback(ArrayList<WebServiceParameter> outputParms, SoapVersion soapVersion) {
		mParms = outputParms;
		mSoapVersion = soapVersion;
	}
}

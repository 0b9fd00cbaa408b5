package com.qualabex.proxy.ws;

import com.qualabex.wlp.RowSet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.TransformerException;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.om.OMNode;
import org.apache.axiom.om.OMXMLBuilderFactory;
import org.apache.axiom.om.OMXMLParserWrapper;
import org.apache.axiom.soap.SOAPBody;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPHeader;
import org.apache.axiom.soap.SOAPMessage;
import org.apache.http.client.methods.HttpPost;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ws.WebServiceMessage;
import org.springframework.ws.client.core.WebServiceMessageCallback;
import org.springframework.ws.soap.SoapMessage;
import org.springframework.ws.soap.SoapVersion;
import org.springframework.ws.soap.axiom.AxiomSoapMessage;
import org.springframework.ws.transport.context.TransportContextHolder;
import org.springframework.ws.transport.http.HttpComponentsConnection;

/**
 * Fills a SOAP request from a template element, then injects each parameter's value at its XPath.
 */
public class RequestMessageCallback implements WebServiceMessageCallback {
	protected String mAction = null;
	protected OMElement mRequestTemplate = null;
	protected SoapVersion mSoapVersion = null;
	private ArrayList<WebServiceParameter> mParms = null;
	private RowSet mHeaders = null;
    Logger mLogger = LoggerFactory.getLogger("DF.WebService.Request");

	@Override
	public void doWithMessage(WebServiceMessage message) throws IOException, TransformerException {
		// These casts assume an Axiom message factory; any other message type throws
		// ClassCastException.
		AxiomSoapMessage axiomSoapMessage = (AxiomSoapMessage)message;
		SOAPMessage soapMessage = axiomSoapMessage.getAxiomMessage();
		SOAPEnvelope soapEnvelope = soapMessage.getSOAPEnvelope();
		SOAPBody soapBody = soapEnvelope.getBody();

		// Default to SOAP 1.1 and add the SoapAction header, if specified.
		if (null == mSoapVersion) mSoapVersion = SoapVersion.SOAP_11;
		if (null != mAction) ((SoapMessage)message).setSoapAction(mAction);
		
		// Add the supplied HTTP Headers, if specified. The Header RowSet rows
		// contain column 0 for header, and column 1 for value.
		if (null != mHeaders) {
			// Headers can only be added on an HTTP Components transport; the cast fails on any
			// other connection.
			HttpComponentsConnection connection = (HttpComponentsConnection)TransportContextHolder.getTransportContext().getConnection();
			HttpPost httpPost = connection.getHttpPost();
			
			for (int i=0; i < mHeaders.getRowCount(); i++) {
				// Each header row needs a string name in column 0 and a string value in column 1.
				httpPost.addHeader((String)mHeaders.getObject(i, 0), (String)mHeaders.getObject(i,1));				
			}
		}
		
		// Move the SOAP header and body into the Spring SOAP envelope.
		try {
			// Copy appropriate namespace information in.
			Iterator iTNS = mRequestTemplate.getAllDeclaredNamespaces();
			// A template namespace is declared on the envelope only when no namespace there has
			// the same URI, so duplicates are avoided.
			while (iTNS.hasNext()) {
				OMNamespace templateNS = ((OMNamespace)iTNS.next());
				Iterator iNS = soapEnvelope.getAllDeclaredNamespaces();
				OMNamespace ns = null;
				while (iNS.hasNext()) {
					ns = ((OMNamespace)iNS.next());
					if (ns.getNamespaceURI().equals(templateNS.getNamespaceURI())) {
						break;
					} else {
						ns = null;
					}
				}
				if (null == ns) soapEnvelope.declareNamespace(templateNS);
			}

			// Copy the Header from the template in.
			OMElement header = mRequestTemplate.getFirstChildWithName(mSoapVersion.getHeaderName());
			// A header is optional; a template without one leaves the SOAP header untouched.
			if (null != header) {
				SOAPHeader soapHeader = soapEnvelope.getHeader();

				iTNS = header.getAllDeclaredNamespaces();
				while (iTNS.hasNext()) {
					OMNamespace templateNS = ((OMNamespace)iTNS.next());
					Iterator iNS = soapHeader.getAllDeclaredNamespaces();
					OMNamespace ns = null;
					while (iNS.hasNext()) {
						ns = ((OMNamespace)iNS.next());
						if (ns.getNamespaceURI().equals(templateNS.getNamespaceURI())) {
							break;
						} else {
							ns = null;
						}
					}
					if (null == ns) soapHeader.declareNamespace(templateNS);
				}
				
				Iterator iH = header.getChildElements();
				while (iH.hasNext()) {
					// The template elements are cloned, so the template stays intact for later
					// requests.
					OMElement clonedElem = ((OMElement)iH.next()).cloneOMElement();
					soapHeader.addChild(clonedElem);
				}
			}
			
			// Copy the Body from the template in.
			OMElement body = mRequestTemplate.getFirstChildWithName(mSoapVersion.getBodyName());
			
			// The template must have a body; a missing body raises NullPointerException, which is
			// rethrown as a TransformerException.
			iTNS = body.getAllDeclaredNamespaces();
			while (iTNS.hasNext()) {
				OMNamespace templateNS = ((OMNamespace)iTNS.next());
				Iterator iNS = soapBody.getAllDeclaredNamespaces();
				OMNamespace ns = null;
				while (iNS.hasNext()) {
					ns = ((OMNamespace)iNS.next());
					if (ns.getNamespaceURI().equals(templateNS.getNamespaceURI())) {
						break;
					} else {
						ns = null;
					}
				}
				if (null == ns) soapBody.declareNamespace(templateNS);
			}
			
			// Only the first element of the template body is cloned in; any other body elements are
			// not carried over.
			soapBody.addChild(body.getFirstElement().cloneOMElement());	
			
			// Inject dynamic data into the SOAP entity at all locations
			// specified by the parameter set. All placeholder tags will be
			// replaced with literal data.
			if ( (null != mParms) && (0 < mParms.size()) ) {
				for (int i=0; i < mParms.size(); i++) {
					// Step 1 starts below the envelope, so a parameter's first XPath step is taken
					// to name the envelope itself.
					injectData(mParms.get(i), 1, soapEnvelope);
				}
			}
			if (mLogger.isDebugEnabled()) {
				mLogger.debug(soapEnvelope.toString());
			}
		} catch (Throwable e) {
			// Any failure, including runtime errors, is wrapped so the caller sees a single
			// exception type.
			throw new TransformerException(e);
		} finally {
			axiomSoapMessage = null;
			soapMessage = null;
		}
	}
	
	// Iterates through the specified element and its ancestors, searching
	// for a namespace definition which equals the specified URI.
	private OMNamespace findNamespace(OMElement elem, String uri) {
		Iterator iNS;
		OMNamespace ns;
		
		try {
			while (null != elem) {
				if (null != (iNS = elem.getAllDeclaredNamespaces())) {
					while (iNS.hasNext()) {
						ns = (OMNamespace)iNS.next();
						// The nearest declaration wins, since the element is searched before its
						// ancestors.
						if (uri.equals(ns.getNamespaceURI())) {
							return ns;
						}
					}
				}
				// The search stops at the document node, whose parent is not an element.
				if (elem.getParent() instanceof OMElement) {
					elem = (OMElement)elem.getParent();
				} else {
					elem = null;
				}
			}
		} finally {
			elem = null;
			iNS = null;
			ns = null;
		}
		
		return null;
	}
	
	// Iterates through the step tags within the XPath associated with the
	// parameter, making the necessary node replacements. If a tag does not
	// exist, it will be created and followed.
	private void injectData(WebServiceParameter parm, int step, OMElement elem) throws XMLStreamException {
		OMFactory omFactory = OMAbstractFactory.getOMFactory();
		OMAttribute attr = null;
		OMNamespace ns = null;
		QName qName = null;
		OMElement bodyDouble = null;
		Reader[] readers = null;
		StringReader prefix = null;
		StringReader postfix = null;
		BufferedReader bufferedReader = null;
		InputStream inputStream = null;
		InputStreamReader inputStreamReader = null;
		MultiReader multiReader = null;
		XMLStreamReader xmlReader = null;
		OMXMLParserWrapper omParserWrapper = null;
		OMElement child = null;
		Iterator<?> attrs;
		Iterator<?> children;
		String value;
		String prefixString;
		String postfixString;
		
		try {
			int steps;
			// Steps are 1-based here; when step equals the count, elem is the final target.
			if (step == (steps=parm.getXPathStepCount())) {
				// ------------------------------------------------------------
				// If we've hit the end of the XPath, replace this element with
				// the parms string value, but still respect the previously
				// established namespace of element replaced, if it exists.
				// ------------------------------------------------------------
				//
	       		qName = parm.getXPathStep(step-1);
	    		// The target element's namespace is looked up from elem upward, so the namespace
	    		// prefix already in use is reused.
	    		if (null != (value = qName.getNamespaceURI())) ns = findNamespace(elem, value);

	    		// XML content is wrapped in the target tag and parsed, e.g. "<p:Name
	    		// xmlns:p='uri'>" + stream + "</p:Name>".
	    		if (parm.getIsXML()) {
	    			// Create a double to contain the new node.
		    		prefixString = "<";
		    		postfixString = "</";
		    		if ( (null != ns) && (null != (value = ns.getPrefix())) && (0 < value.length()) ) {
		    			// Include prefix and namespace declaration.
		    			prefixString = prefixString.concat(ns.getPrefix() + ":");
		    			postfixString = postfixString.concat(ns.getPrefix() + ":");
		    		}
					prefixString = prefixString.concat(qName.getLocalPart());
					postfixString = postfixString.concat(qName.getLocalPart() + ">");
		    		if (null != ns) {
		    			if ((null != (value = ns.getPrefix())) && (0 < value.length())) {
		    				prefixString = prefixString.concat(" xmlns:" + value);
		    			} else {
		    				prefixString = prefixString.concat(" xmlns");
		    			}
		    			prefixString = prefixString.concat("='" + ns.getNamespaceURI() + "'");
		    		}
		    		prefixString = prefixString.concat(">");

		    		int readerCt = 2;
		    		// A parameter without a stream gives an empty target element.
		    		if (null != (inputStream = parm.getInputStream())) {
		    			inputStreamReader = new InputStreamReader(inputStream);
		    			readerCt++;
		    		}
		    		prefix = new StringReader(prefixString);
		    		postfix = new StringReader(postfixString);
		    		readers = new Reader[readerCt];
		    		int i=0;
		    		readers[i++] = prefix; prefix = null;
		    		if (null != inputStreamReader) { readers[i++] = inputStreamReader; inputStreamReader = null; }
		    		readers[i++] = postfix; postfix = null;
		    		multiReader = new MultiReader(readers);
		    		bufferedReader = new BufferedReader(multiReader);
		    		// The injected content must not pull in DTDs or external entities.
		    		XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
		    		// DTD and external entity support are turned off before the reader is created,
		    		// so they apply to this parse.
		    		xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
		    		xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		    		xmlReader = xmlInputFactory.createXMLStreamReader(bufferedReader);
		    		omParserWrapper = OMXMLBuilderFactory.createStAXOMBuilder(xmlReader);
		    		bodyDouble = omParserWrapper.getDocumentElement();
		    		// The element is built fully now, because the readers are released right
		    		// after.
		    		bodyDouble.build();
		    		for (i=0; i < readerCt; i++) readers[i] = null;
	    		} else {
	    			// Create a body double to contain the new node with the
		    		// constructed namespace.
		    		bodyDouble = omFactory.createOMElement(qName);
		    		// Plain values become text, so markup characters in the value are escaped, not
		    		// parsed.
		    		bodyDouble.setText(parm.toString());
		    		bodyDouble.build();
	    		}
	    		
				if (null != (child = bodyDouble.getFirstElement())) {
					// Ensure that what we're taking from the body double matches
					// what we're expecting based on the XPath/QName.
					OMNamespace childNS = child.getNamespace();
					// Any mismatch of namespace or local name means the stream's root is the
					// content itself, so the wrapper element is used.
					if (
						( (null == ns) && (null != childNS) )
						||
						( (null != ns) && (null == childNS) )
						||
						(
							(null != ns) && 
							(false == ns.getNamespaceURI().equals(childNS.getNamespaceURI()))
						)
						||
						( false == child.getLocalName().equals(qName.getLocalPart()) )
					) {
						child = bodyDouble;
					}
				}
				
				if (null == child) {
					child = bodyDouble;
				}
				
				// Move the attributes and children of the new content into the
				// target element.
				if (null != (attrs = child.getAllAttributes())) {
					while (attrs.hasNext()) {
						OMAttribute childAttr = (OMAttribute)attrs.next();
						OMAttribute elemAttr;
						// Attributes already on the target are overwritten in place; new ones are
						// moved over.
						if (null == (elemAttr = elem.getAttribute(childAttr.getQName()))) {
							// The attribute is removed through the iterator before it is
							// re-parented, so iteration stays valid.
							attrs.remove();
							elem.addAttribute(childAttr);
						} else {
							elemAttr.setAttributeType(childAttr.getAttributeType());
							elemAttr.setAttributeValue(childAttr.getAttributeValue());
						}
					}
				}
				
				// The new content replaces the target's own, such as its {name} placeholder.
				elem.removeChildren();
				if (null != (children = child.getChildren())) {
					while (children.hasNext()) {
						OMNode node = (OMNode)children.next();
						// Each node is detached first so that adding it to elem does not break the
						// iteration.
						children.remove();
						elem.addChild(node);
					}
				}

				// There's nothing more to do.
			} else {
				// ------------------------------------------------------------
				// Otherwise, find the child target and advance to the next
				// tag.
				// ------------------------------------------------------------
				//

	    		if ( (parm.getXPathIsAttribute()) && (steps==(step+1)) ) {
	    			// Locate or create the attribute but do not record the
	    			// previous namespace.
		    		qName = parm.getXPathStep(step);
		    		if (null == (attr = elem.getAttribute(qName))) {
		        		OMNamespace attrNamespace;
		    			String attrNamespaceUri;
		    			if (null != (attrNamespaceUri = qName.getNamespaceURI())) attrNamespace = findNamespace(elem, attrNamespaceUri);
		    			else attrNamespace = null;
		    			attr = elem.addAttribute(qName.getLocalPart(), null, attrNamespace);
		    		}
		    		attr.setAttributeValue(parm.toString());
	    		} else {
		    		qName = parm.getXPathStep(step);
		    		
		        	// Search the current level for an element matching the target.
		    		// If none exist or the position doesn't match, create it.
		    		child = null;
		    		if (null != (children = (elem.getChildrenWithName(qName)))) {
		        		// Positions are 0-based among same-named siblings; a position past the
		        		// last sibling creates a new element.
		        		int position = parm.getXPathStepPosition(step), stride = 0;
		    			while (children.hasNext()) {
		    				Object object=children.next();
		    				if (stride == position) {
		    					// A non-element at the chosen position leaves child null, so a new
		    					// element is created.
		    					if (object instanceof OMElement) {
		    	    				child = (OMElement) object;
		    					}
		        				break;
		    				}
		    				child = null;
		    				stride++;
		    			}
		    		}
		    		
		    		if (null == child) {
		    			child = elem.getOMFactory().createOMElement(qName);
		    			elem.addChild(child);
		    		}

		    		// Jump into the next level of the XPath.
		    		injectData(parm, step+1, child);
	    		}
			}
		} finally {
			attr = null;
			ns = null;
			qName = null;
			bodyDouble = null;
			readers = null;
			prefix = null;
			postfix = null;
			value = null;
			prefixString = null;
			postfixString = null;
			bufferedReader = null;
			inputStream = null;
			inputStreamReader = null;
			multiReader = null;
			xmlReader = null;
			omParserWrapper = null;
			child = null;
			children = null;
			attrs = null;
			elem = null;
		}
	}
		
	/**
	 * A null SOAP version is replaced by SOAP 1.1 when the message is built.
	 */
	public RequestMessageCallback(ArrayList<WebServiceParameter> inputParms, OMElement requestTemplate, SoapVersion soapVersion, RowSet headers) {
		mParms = inputParms;
		mRequestTemplate = requestTemplate;
		mSoapVersion = soapVersion;
		mHeaders = headers;
	}

	public void setAction(String action) {
		mAction = action;
	}
}

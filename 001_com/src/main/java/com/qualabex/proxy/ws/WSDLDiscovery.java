/*
 * Loads a WSDL document with EasyWSDL and turns it into discovery tables (RowSets of label, key
 * and value columns) and sample SOAP envelopes. The constructor reads the WSDL either inline or
 * from an address, rejects WSDL 2.0 and runs patch, so every other method can rely on mDescription
 * being set. For each message, getContent(String, ...) picks the SOAP version from the binding.
 * getContent(Element) rebuilds a minimal schema through addTypeToSchema and generates sample XML,
 * and cleanseXML renames its '?' leaves into braced or bracketed names. needAName keeps those
 * names unique through mNameSet, which is cleared at the start of each message.
 */
package com.qualabex.proxy.ws;

import com.qualabex.wlp.RowSet;
import com.qualabex.wlp.WLPBase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.ConnectException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMComment;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.om.OMNode;
import org.apache.axiom.om.OMXMLBuilderFactory;
import org.apache.axiom.soap.SOAPBody;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.axiom.soap.SOAPHeaderBlock;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.AuthCache;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.util.EntityUtils;
import org.ow2.easywsdl.schema.SchemaFactory;
import org.ow2.easywsdl.schema.api.All;
import org.ow2.easywsdl.schema.api.Choice;
import org.ow2.easywsdl.schema.api.ComplexContent;
import org.ow2.easywsdl.schema.api.ComplexType;
import org.ow2.easywsdl.schema.api.Documentation;
import org.ow2.easywsdl.schema.api.Element;
import org.ow2.easywsdl.schema.api.Extension;
import org.ow2.easywsdl.schema.api.Import;
import org.ow2.easywsdl.schema.api.Include;
import org.ow2.easywsdl.schema.api.Schema;
import org.ow2.easywsdl.schema.api.SchemaException;
import org.ow2.easywsdl.schema.api.SchemaWriter;
import org.ow2.easywsdl.schema.api.Sequence;
import org.ow2.easywsdl.schema.api.SimpleContent;
import org.ow2.easywsdl.schema.api.Type;
import org.ow2.easywsdl.schema.api.XmlException;
import org.ow2.easywsdl.schema.impl.ExtensionImpl;
import org.ow2.easywsdl.schema.org.w3._2001.xmlschema.ExtensionType;
import org.ow2.easywsdl.tooling.xsd2xml.XSD2XML;
import org.ow2.easywsdl.wsdl.WSDLFactory;
import org.ow2.easywsdl.wsdl.api.Binding;
import org.ow2.easywsdl.wsdl.api.BindingOperation;
import org.ow2.easywsdl.wsdl.api.Description;
import org.ow2.easywsdl.wsdl.api.Endpoint;
import org.ow2.easywsdl.wsdl.api.InterfaceType;
import org.ow2.easywsdl.wsdl.api.Operation;
import org.ow2.easywsdl.wsdl.api.Part;
import org.ow2.easywsdl.wsdl.api.Service;
import org.ow2.easywsdl.wsdl.api.Types;
import org.ow2.easywsdl.wsdl.api.WSDLException;
import org.ow2.easywsdl.wsdl.api.WSDLReader;
import org.ow2.easywsdl.wsdl.api.abstractItf.AbsItfBinding;
import org.ow2.easywsdl.wsdl.api.abstractItf.AbsItfBindingParam;
import org.ow2.easywsdl.wsdl.api.abstractItf.AbsItfDescription;
import org.ow2.easywsdl.wsdl.api.abstractItf.AbsItfParam;
import org.ow2.easywsdl.wsdl.api.binding.wsdl11.soap.soap11.SOAP11Binding4Wsdl11;
import org.ow2.easywsdl.wsdl.api.binding.wsdl11.soap.soap11.SOAP11Body;
import org.ow2.easywsdl.wsdl.api.binding.wsdl11.soap.soap11.SOAP11Header;
import org.ow2.easywsdl.wsdl.api.binding.wsdl11.soap.soap12.SOAP12Binding4Wsdl11;
import org.ow2.easywsdl.wsdl.api.binding.wsdl11.soap.soap12.SOAP12Body;
import org.ow2.easywsdl.wsdl.api.binding.wsdl11.soap.soap12.SOAP12Header;
import org.ow2.easywsdl.wsdl.api.binding.wsdl20.soap.SOAPBinding4Wsdl20;
import org.ow2.easywsdl.wsdl.api.binding.wsdl20.soap.SOAPHeader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;

/**
 * Holds the parsed description and the placeholder-name set that sample generation for one message
 * shares across nested calls. The constructor below fills mDescription.
 */
public class WSDLDiscovery
{
/**
 * Result holder for one schema element. getContent(Element) fills in the reconstructed schema text
 * and the sample XML, and callers read them back. Because this is an inner class,
 * getXMLAsOMElement runs the enclosing cleanseXML and so draws its names from the enclosing
 * mNameSet.
 */
private class ElementContent
{
	String mDocumentation = null;
	QName mQName = null;
	String mXML = null;
	String mXMLSchema = null;
	String mXPath = null;

	ElementContent(QName qName)
	{
		mQName = qName;
	}

	public String getDocumentation()
	{
		return mDocumentation;
	}

	/**
	 * Parses the stored sample XML into an Axiom tree and returns a cleansed copy, or null when no
	 * XML was set. cleanseXML is called with no parent and with adjustNS false, so namespaces are
	 * copied as declared. Only the '?' and '??' placeholders are renamed, and each rename adds a
	 * name to mNameSet.
	 */
	public OMElement getXMLAsOMElement() throws XMLStreamException
	{
		StringReader sr = null;
		XMLStreamReader reader = null;
		OMElement result = null;

		try
		{
			if (null != mXML)
			{
				sr = new StringReader(mXML);
				reader = XMLInputFactory.newInstance().createXMLStreamReader(sr);
				result = OMXMLBuilderFactory.createStAXOMBuilder(reader).getDocumentElement();
				// Builds the whole tree now, while the StringReader is still open, so the tree
				// does not depend on the reader once it is closed below.
				result.build();
				result = cleanseXML(null, result, false);
				sr.close();
			}
			return result;
		}
		finally
		{
			reader = null;
			sr = null;
		}
	}

	public String getXML()
	{
		return mXML;
	}

	public String getXMLSchema()
	{
		return mXMLSchema;
	}

	public String getXPath()
	{
		return mXPath;
	}

	public void setDocumentation(String doc)
	{
		mDocumentation = doc;
	}

	public void setXML(String xml)
	{
		mXML = xml;
	}

	public void setXMLSchema(String schema)
	{
		mXMLSchema = schema;
	}

	public void setXPath(String xpath)
	{
		mXPath = xpath;
	}
}

	/**
	 * Parsed WSDL. The constructor sets it, and the lookup and content methods read it.
	 */
	Description mDescription = null;
	Logger mLogger = null;
	/**
	 * Placeholder names already handed out by needAName. The set is created on first use and
	 * cleared at the start of each getContent(String, ...) call, so names are unique within one
	 * message but may repeat across messages.
	 */
	HashSet<String> mNameSet = null;
	String mWSDLURI = null;

	/**
	 * Copies type into schema together with the named types it reaches through extension bases and
	 * child elements, so the schema can stand alone for sample generation. qn names the owning
	 * element and is used only when type is anonymous. level is 1 for the first call and grows by
	 * one per step of recursion. An anonymous type is not added itself, but its children are still
	 * walked. A named type that is already in schema ends the walk, which also stops loops through
	 * recursive types.
	 */
	public void addTypeToSchema(Schema schema, int level, QName qn, Type type)
	{
		All all = null;
		Choice choice = null;
		ComplexType complexType = null;
		List<Element> elements = null;
		Extension extension = null;
		boolean isTypeQN = true;
		List<Schema> otherSchemas = null;
		List<Type> parentTypes = null;
		QName parentQN = null;
		Schema parentSchema = null;
		Sequence sequence = null;
		SimpleContent simpleContent = null;
		ComplexContent complexContent = null;
		Type parentType = null;

		try
		{
			// A named type keys on its own QName and an anonymous one falls back to the element
			// name. With neither there is nothing to key on, so the call returns.
			parentQN = type.getQName();
			if (null != parentQN)
			{
				qn = parentQN;
				parentQN = null;
			}
			else if (null == qn)
			{
				return;
			}
			else
			{
				isTypeQN = false;
			}

			// Built-in XML Schema types are not copied into the new schema.
			if (qn.getNamespaceURI().startsWith("http://www.w3.org/2001/XMLSchema"))
			{
				return;
			}

			if (isTypeQN)
			{
				// Skip types that are already in the schema.
				if (null != (parentTypes = schema.getTypes()) && 0 < parentTypes.size())
				{
					for (Type t : parentTypes)
					{
						if (null != (parentQN = t.getQName()) && qn.equals(parentQN))
						{
							return;
						}
					}
				}
				// The type is added before its children are walked, so a child that refers back to
				// it finds it in the check above and stops there.
				schema.addType(type);
			}

			// Copy namespace metadata from the schema that defines the top-level item.
			if (1 == level)
			{
				// Only the top-level call does this. Each miss resets parentSchema, so it is
				// non-null after the loop only when some schema of the description defines the
				// type by QName, or defines the element for an anonymous type. The first such
				// schema wins. For example, element order in urn:a, found in the second schema,
				// gives the new schema targetNamespace urn:a and that schema's form defaults.
				if (null != (otherSchemas = mDescription.getTypes().getSchemas()))
				{
					for (int i = 0 ; i < otherSchemas.size() ; i++)
					{
						parentSchema = otherSchemas.get(i);
						if (isTypeQN)
						{
							if (null != parentSchema.getType(qn))
							{
								break;
							}
						}
						else
						{
							if (null != parentSchema.getElement(qn))
							{
								break;
							}
						}
						parentSchema = null;
					}
					if (null != parentSchema)
					{
						schema.setTargetNamespace(parentSchema.getTargetNamespace());
						schema.setElementFormDefault(parentSchema.getElementFormDefault());
						schema.setAttributeFormDefault(parentSchema.getAttributeFormDefault());
					}
				}
			}

			// Only the first content model present is used, tested in the order all, choice,
			// complexContent, sequence, simpleContent. For complexContent, only the extension's
			// base and the extension's sequence are followed. simpleContent has no child elements,
			// so only its base is followed.
			if (type instanceof ComplexType)
			{
				complexType = (ComplexType)type;

				if (complexType.hasAll())
				{
					if (null != (all = complexType.getAll()))
					{
						elements = all.getElements();
					}
				}
				else if (complexType.hasChoice())
				{
					if (null != (choice = complexType.getChoice()))
					{
						elements = choice.getElements();
					}
				}
				else if (complexType.hasComplexContent())
				{
					complexContent = complexType.getComplexContent();
					if (null != complexContent)
					{
						extension = complexContent.getExtension();
						if (null != extension)
						{
							parentType = extension.getBase();
							if (null != parentType)
							{
								// The base is passed without an element QName. A named base is
								// therefore added at level + 1, while an anonymous base is dropped
								// by the null check at the top.
								addTypeToSchema(schema, level + 1, null, parentType);
							}

							if (null != (sequence = extension.getSequence()))
							{
								elements = sequence.getElements();
							}
							extension = null;
						}
						complexContent = null;
					}
				}
				else if (complexType.hasSequence())
				{
					if (null != (sequence = complexType.getSequence()))
					{
						elements = sequence.getElements();
					}
				}
				else if (complexType.hasSimpleContent())
				{
					simpleContent = complexType.getSimpleContent();
					if (null != simpleContent)
					{
						extension = simpleContent.getExtension();
						if (null != extension)
						{
							parentType = extension.getBase();
							if (null != parentType)
							{
								addTypeToSchema(schema, level + 1, null, parentType);
							}
							extension = null;
						}
						simpleContent = null;
					}
				}
			}

			// Each child element's type is walked with the child's QName. An anonymous child type
			// contributes its named descendants without being added itself, and children without a
			// type are skipped.
			if (null != elements && 0 < elements.size())
			{
				for (Element elem : elements)
				{
					if (null != (parentType = elem.getType()))
					{
						addTypeToSchema(schema, level + 1, elem.getQName(), parentType);
					}
				}
			}
		}
		finally
		{
			all = null;
			choice = null;
			elements = null;
			extension = null;
			otherSchemas = null;
			parentTypes = null;
			qn = null;
			parentQN = null;
			parentSchema = null;
			parentType = null;
			sequence = null;
			simpleContent = null;
			type = null;
		}
	}

	/**
	 * Returns a new, detached copy of element. In the copy, '?' and '??' values become named
	 * placeholders, XML Schema namespace declarations and attributes are dropped, and comments and
	 * child elements are copied recursively. The first call passes a null parent, and the new root
	 * then collects namespace declarations for the whole tree, because every recursive call
	 * receives that root. With adjustNS true, a non-root element's namespace is checked against
	 * the root's declarations and renamed when its prefix is bound there to another URI.
	 */
	public OMElement cleanseXML(OMElement parent, OMElement element, boolean adjustNS)
	{
		OMAttribute attribute = null;
		Iterator<?> attributes = null;
		OMElement child = null;
		Iterator<?> children = null;
		String elementText = null;
		Iterator<?> namespaces = null;
		OMAttribute newAttribute = null;
		OMElement newElement = null;
		OMNode node = null;
		OMNamespace ns = null;
		OMNamespace nsDeclared = null;

		try
		{
			// Highest N seen among prefixes of the form nsN declared on the parent, so that a new
			// prefix ns(N+1) cannot collide. Only the first scan below raises it, so it stays zero
			// when that scan does not run.
			int prefixNumber = 0;

			ns = element.getNamespace();

			// Only a non-root element that has a namespace is reconciled, and only when adjustNS
			// is set. The root keeps its namespace as it is.
			if (adjustNS && null != ns && null != parent)
			{
				boolean prefixExists = false;
				String prefix = ns.getPrefix();

				mLogger.debug("cleanseXML() element: {}, parent: {}", element.getQName(), parent.getQName());
				mLogger.debug("cleanseXML() scanning for ns: {}:{}", prefix, ns.getNamespaceURI());

				namespaces = parent.getAllDeclaredNamespaces();
				while (namespaces.hasNext())
				{
					nsDeclared = (OMNamespace)namespaces.next();
					String declaredPrefix = nsDeclared.getPrefix();
					mLogger.debug("   declaredNS: {}:{}", declaredPrefix, nsDeclared.getNamespaceURI());
					// A conflict is the same prefix bound on the parent to a different URI, or,
					// for an unprefixed element, the default namespace bound to a different URI.
					// When a prefixed element finds a declaration with its own URI, that
					// declaration is reused and the scan stops. For example, element a:item in
					// urn:x is a conflict under a parent that declares a as urn:y and ns2 as
					// urn:z.
					if (false == prefixExists)
					{
						if (null==prefix)
						{
							// Child NS not prefixed.
							if (null==declaredPrefix && !(nsDeclared.getNamespaceURI().equals(ns.getNamespaceURI())))
							{
								prefixExists = true;
							}
						}
						else
						{
							if (null!=declaredPrefix && prefix.equals(declaredPrefix) && !(nsDeclared.getNamespaceURI().equals(ns.getNamespaceURI())))
							{
								prefixExists = true;
							}
							else if (nsDeclared.getNamespaceURI().equals(ns.getNamespaceURI()))
							{
								ns = nsDeclared;
								break;
							}
						}
					}
					if (null != declaredPrefix)
					{
						Pattern pattern = Pattern.compile("ns[0-9]+");
						Matcher matcher = pattern.matcher(declaredPrefix);
						if (matcher.matches())
						{
							try
							{
								int curPrefix = Integer.valueOf(declaredPrefix.substring(2));
								if (curPrefix > prefixNumber)
								{
									prefixNumber = curPrefix;
								}
							}
							catch (NumberFormatException e)
							{}
						}
					}
				}

				// Continuing the example, prefixNumber is 2, so the element gets the prefix ns3
				// bound to urn:x.
				if (prefixExists)
				{
					// Find a prefix that is not in namespace map.
					ns = OMAbstractFactory.getOMFactory().createOMNamespace(ns.getNamespaceURI(), "ns" + ++prefixNumber);
				}

				// Declares the chosen namespace on the parent, unless the scan ended by reusing a
				// parent declaration. In that case ns already is that declaration and nothing is
				// added. Otherwise the namespace returned by the parent is the one the new element
				// uses.
				if (prefixExists || ns != nsDeclared)
				{
					if (prefixExists)
					{
						ns = parent.declareNamespace(ns);
					}
					else
					{
						ns = parent.declareNamespace(ns.getNamespaceURI(), ns.getPrefix());
					}
				}
			}

			// Create a new element without any children.
			newElement = OMAbstractFactory.getOMFactory().createOMElement(element.getLocalName(), ns);

			// Trimmed text is copied. A value of exactly '?' becomes the placeholder name in
			// braces, and '??' becomes the name in brackets. For example, <qty>?</qty> becomes
			// {qty}, or {line_qty} when qty is already taken and the source parent is line.
			// Whitespace-only text, such as the text between child elements, trims to empty and is
			// not set.
			if (null != (elementText = element.getText()))
			{
				elementText = elementText.trim();
				if (0 < elementText.length())
				{
					mLogger.debug("Element '{}' has text '{}'", element.getLocalName(), elementText);
					if (0 == elementText.compareTo("?"))
					{
						newElement.setText("{" + needAName(element, element.getLocalName()) + "}");
					}
					else if (0 == elementText.compareTo("??"))
					{
						newElement.setText("[" + needAName(element, element.getLocalName()) + "]");
					}
					else
					{
						newElement.setText(elementText);
					}
				}
			}

			// At the root, the copy itself becomes the element that collects namespace
			// declarations for the rest of the tree.
			if (null == parent)
			{
				parent = newElement;
			}

			// Add namespaces not in the parent's namespace map.
			if (null != (namespaces = element.getAllDeclaredNamespaces()))
			{
				// Declarations from the source element move to the collecting root. At the root
				// itself they are copied as found. Lower down, a prefix bound to another URI gets
				// a fresh nsN prefix, and a URI the root already declares is dropped. The XML
				// Schema prefix test also drops XMLSchema-instance declarations, because their URI
				// starts with the same text.
				while (namespaces.hasNext())
				{
					ns = (OMNamespace)namespaces.next();

					// Skip all XML schema namespaces.
					if (ns.getNamespaceURI().startsWith("http://www.w3.org/2001/XMLSchema"))
					{
						continue;
					}

					if (adjustNS && null != parent && parent != newElement)
					{
						String prefix = ns.getPrefix();

						mLogger.debug("cleanseXML() element: {}, parent: {}", element.getQName(), parent.getQName());
						mLogger.debug("cleanseXML() scanning for ns: {}:{}", prefix, ns.getNamespaceURI());

						// The parent's namespaces are scanned with their own iterator, so the
						// element's remaining declarations are still visited afterwards.
						Iterator<?> declared = parent.getAllDeclaredNamespaces();
						while (declared.hasNext())
						{
							nsDeclared = (OMNamespace)declared.next();
							String declaredPrefix = nsDeclared.getPrefix();

							mLogger.debug("   declaredNS: {}:{}", declaredPrefix, nsDeclared.getNamespaceURI());

							if (null == prefix)
							{
								// Child NS not prefixed.
								if (null == declaredPrefix && !(nsDeclared.getNamespaceURI().equals(ns.getNamespaceURI())))
								{
									ns = OMAbstractFactory.getOMFactory().createOMNamespace(ns.getNamespaceURI(), "ns" + ++prefixNumber);
									break;
								}
							}
							else
							{
								if (null!=declaredPrefix && prefix.equals(declaredPrefix) && !(nsDeclared.getNamespaceURI().equals(ns.getNamespaceURI())))
								{
									ns = OMAbstractFactory.getOMFactory().createOMNamespace(ns.getNamespaceURI(), "ns" + ++prefixNumber);
									break;
								}
								else if (nsDeclared.getNamespaceURI().equals(ns.getNamespaceURI()))
								{
									// If namespaces are identical, then no need to keep the namespace declaration.
									ns = null;
									break;
								}
							}
						}
					}
					if (null != ns)
					{
						parent.declareNamespace(ns);
					}
				}
			}

			// Copy attributes.
			if (null != (attributes = element.getAllAttributes()))
			{
				while (attributes.hasNext())
				{
					// The test keeps an attribute that has no namespace or whose namespace is
					// outside XML Schema. xsi attributes such as xsi:type are dropped, because
					// XMLSchema-instance shares the prefix. A namespaced attribute takes the
					// root's declaration of the same URI when there is one, so its prefix matches
					// what is declared there.
					attribute = (OMAttribute)attributes.next();

					// Skip attributes from the XML schema namespace.
					if (null==(ns = attribute.getNamespace()) || (null==(ns=attribute.getNamespace()) || !(ns.getNamespaceURI().startsWith("http://www.w3.org/2001/XMLSchema"))))
					{
						if (null != ns)
						{
							namespaces = parent.getAllDeclaredNamespaces();
							while (namespaces.hasNext())
							{
								nsDeclared = (OMNamespace)namespaces.next();
								if (nsDeclared.getNamespaceURI().equals(ns.getNamespaceURI()))
								{
									// If namespace has already been defined, then use namespace that was defined in the parent.
									ns = nsDeclared;
									break;
								}
							}
						}

						newAttribute = newElement.addAttribute(attribute.getLocalName(), attribute.getAttributeValue(), ns);
						// Attribute values '?' and '??' are renamed like text, but the name search
						// starts from the owning element. So a clash on attribute id of item under
						// order gives order_id rather than item_id.
						if (0 == attribute.getAttributeValue().compareTo("?"))
						{
							newAttribute.setAttributeValue("{" + needAName(element, attribute.getLocalName()) + "}");
						}
						else if (0 == attribute.getAttributeValue().compareTo("??"))
						{
							newAttribute.setAttributeValue("[" + needAName(element, attribute.getLocalName()) + "]");
						}
					}
				}
			}

			// Add the child elements.
			if (null != (children = element.getChildren()))
			{
				while (children.hasNext())
				{
					// Comments are recreated under the copy, and elements are copied recursively
					// with the same collecting parent. Text nodes are not copied here because the
					// element's text was already set above. Any other node kind is dropped.
					node = (OMNode)children.next();
					if (OMNode.COMMENT_NODE == node.getType())
					{
						newElement.getOMFactory().createOMComment(newElement, ((OMComment)node).getValue());
					}
					else if (OMNode.ELEMENT_NODE == node.getType())
					{
						child = cleanseXML(parent, (OMElement)node, adjustNS);

						elementText = child.getText();
						if (null != elementText)
						{
							elementText = elementText.trim();
							if (0 == elementText.compareTo("?"))
							{
								child.setText("{" + needAName(element, child.getLocalName() + "}"));
							}
							else if (0 == elementText.compareTo("??"))
							{
								child.setText("[" + needAName(element, child.getLocalName() + "]"));
							}
						}

						newElement.addChild(child);
					}
				}
			}
			newElement.build();
		}
		finally
		{
			attribute = null;
			attributes = null;
			child = null;
			children = null;
			elementText = null;
			namespaces = null;
			newAttribute = null;
			node = null;
			ns = null;
			nsDeclared = null;
		}

		return newElement;
	}

	/**
	 * Returns the address of the first endpoint, taking services in order, whose binding has the
	 * same QName as binding. Returns null when no endpoint uses it.
	 */
	public String getAddress(Binding binding)
	{
		Binding endpointBinding = null;
		List<Service> services = null;
		List<Endpoint> endpoints = null;

		try
		{
			if (null != (services = mDescription.getServices()) && 0 < services.size())
			{
				for (Service svc : services)
				{
					if (null != (endpoints = svc.getEndpoints()) && 0 < endpoints.size())
					{
						for (Endpoint ept : endpoints)
						{
							if (null != (endpointBinding = ept.getBinding()) && endpointBinding.getQName().equals(binding.getQName()))
							{
								return ept.getAddress();
							}
						}
					}
				}
			}
		}
		finally
		{
			endpointBinding = null;
			endpoints = null;
			services = null;
		}
		return null;
	}

	/**
	 * Looks the binding up by QName in the description itself, so bindings that no endpoint uses
	 * are found too.
	 */
	public Binding getBinding(QName qNameBinding)
	{
		return mDescription.getBinding(qNameBinding);
	}

	/**
	 * Finds a binding used by some endpoint that offers an operation with the local name of
	 * qNameOper; the operation's namespace is not compared. With qNameBinding set, the first
	 * endpoint binding with that QName is taken, then dropped if it lacks the operation. With
	 * qNameBinding null, the first endpoint binding that has the operation is returned. A binding
	 * that no endpoint references is never found here, and null means no match.
	 */
	public Binding getBinding(QName qNameBinding, QName qNameOper)
	{
		Binding binding = null;
		BindingOperation bindingOper = null;
		List<Service> services = null;
		List<Endpoint> endpoints = null;
		QName qnBinding = null;

		try
		{
			if (null != (services = mDescription.getServices()) && 0 != services.size())
			{
				if (null != qNameBinding)
				{
					for (Service svc : services)
					{
						if (null != (endpoints = svc.getEndpoints()) && 0 != endpoints.size())
						{
							for (Endpoint ept : endpoints)
							{
								if (null != (binding = ept.getBinding()))
								{
									// A non-matching binding is cleared before continuing, so
									// binding is non-null after the loops only on a match.
									if (null == (qnBinding = binding.getQName()) || !(qnBinding.equals(qNameBinding)))
									{
										binding = null;
										continue;
									}
									break;
								}
							}
							if (null != binding)
							{
								break;
							}
						}
					}
					if (null != binding)
					{
						// Make sure the located binding has the requested operation.
						if (null == (bindingOper = binding.getBindingOperation(qNameOper.getLocalPart())))
						{
							binding = null;
						}
					}
				}
				else
				{
					for (Service svc : services)
					{
						if (null != (endpoints = svc.getEndpoints()) && 0 != endpoints.size())
						{
							for (Endpoint ept : endpoints)
							{
								binding = ept.getBinding();
								if (null != binding && null != (bindingOper = binding.getBindingOperation(qNameOper.getLocalPart())))
								{
									break;
								}
								binding = null;
							}
							if (null != binding)
							{
								break;
							}
						}
					}
				}
			}
			return binding;
		}
		finally
		{
			bindingOper = null;
			qnBinding = null;
			endpoints = null;
			services = null;
		}
	}

	/**
	 * Lists, in three columns, the services that use at least one document-style SOAP binding,
	 * then those bindings, then their interfaces. The first column carries the group name only on
	 * the first row of each group. For one service S with binding B and interface I, rows 0 and 1
	 * are Service, QName.namespace, S's namespace and then an empty label, QName.name, S's name.
	 * Rows 2 and 3 hold B, and rows 4 and 5 hold I.
	 */
	public RowSet getContent() throws IOException, WSDLException
	{
		Class<?>[] types = {String.class, String.class, String.class};
		int row = 0;

		try
		{
			List<Binding> bindings = new ArrayList<Binding>();
			List<InterfaceType> interfaces = new ArrayList<InterfaceType>();
			RowSet result = WLPBase.newExpandingRowSet(types);
			boolean firstTime = true;

			for (Service svc : mDescription.getServices())
			{
				mLogger.debug("Querying Service: {}", svc.getQName());

				InterfaceType serviceIface = null;
				boolean saveBinding = false;

				for (Endpoint ept : svc.getEndpoints())
				{
					mLogger.debug("   Querying Endpoint: {}", ept.getName());

					Binding binding = null;

					if (null != (binding = ept.getBinding()))
					{
						mLogger.debug("      Endpoint Binding: {}", binding.getQName());

						// Skip SOAP 1.1, SOAP 1.2 and SOAP 2.0 bindings with a style other than document.
						if (binding.getTypeOfBinding().equals(AbsItfBinding.BindingConstants.SOAP11_BINDING4WSDL11) ||
							binding.getTypeOfBinding().equals(AbsItfBinding.BindingConstants.SOAP12_BINDING4WSDL11) ||
							binding.getTypeOfBinding().equals(AbsItfBinding.BindingConstants.SOAP_BINDING4WSDL20))
						{
							// A binding with no style counts as document style. A binding with any
							// other style is logged and skipped.
							if (null == binding.getStyle() || AbsItfBinding.StyleConstant.DOCUMENT == binding.getStyle())
							{
								// A binding already taken through an earlier service is not
								// counted again. So a service whose only eligible binding was seen
								// before gets no Service rows.
								if (false == bindings.contains(binding))
								{
									InterfaceType bindingIface = null;

									if (null != (bindingIface = binding.getInterface()))
									{
										// WSDL 2.0 only allows one interface per service.
										if (binding.getTypeOfBinding().equals(AbsItfBinding.BindingConstants.SOAP_BINDING4WSDL20))
										{
											// For a WSDL 2.0 binding, the first interface seen in
											// this service is kept. A binding with a different
											// interface is skipped, and the continue moves on to
											// the next endpoint.
											if (null == serviceIface )
											{
												serviceIface = bindingIface;
											}
											else if (serviceIface != bindingIface)
											{
												mLogger.info("Skipping Binding: {}, Type: {}, Interface: {}", binding.getQName(), binding.getTypeOfBinding(), bindingIface.getQName());
												continue;
											}
										}

										if (false == interfaces.contains(bindingIface))
										{
											mLogger.debug("      Including Interface: {}", bindingIface.getQName());
											interfaces.add(bindingIface);
										}
									}

									mLogger.debug("      Including Binding: {}", binding.getQName());
									bindings.add(binding);
									saveBinding = true;
								}
							}
							else
							{
								mLogger.info("Skipping Binding: {}, Type: {}, Style: {}", binding.getQName(), binding.getTypeOfBinding(), binding.getStyle());
							}
						}
						else
						{
							mLogger.info("Skipping Binding: {}, Type: {}", binding.getQName(), binding.getTypeOfBinding());
						}
					}
				}

				// A service is listed only if this pass added at least one binding for it.
				if (saveBinding)
				{
					if (firstTime)
					{
						result.setObject(row, 0, "Service");
						firstTime = false;
					}

					// Return the Service's QName.
					QName qn = svc.getQName();
					result.setObject(row, 1, "QName.namespace");
					result.setObject(row++, 2, qn.getNamespaceURI());
					result.setObject(row, 1, "QName.name");
					result.setObject(row++, 2, qn.getLocalPart());
				}
			}

			firstTime = true;
			for (Binding binding : bindings)
			{
				// Return the Binding's QName.
				QName qn = binding.getQName();
				if (firstTime)
				{
					result.setObject(row, 0, "Binding");
					firstTime = false;
				}
				result.setObject(row, 1, "QName.namespace");
				result.setObject(row++, 2, qn.getNamespaceURI());
				result.setObject(row, 1, "QName.name");
				result.setObject(row++, 2, qn.getLocalPart());
			}

			firstTime = true;
			for (InterfaceType iface : interfaces)
			{
				if (firstTime)
				{
					result.setObject(row, 0, "Interface");
					firstTime = false;
				}

				// Return the Interface's QName.
				QName qn = iface.getQName();
				result.setObject(row, 1, "QName.namespace");
				result.setObject(row++, 2, qn.getNamespaceURI());
				result.setObject(row, 1, "QName.name");
				result.setObject(row++, 2, qn.getLocalPart());
			}

			return result;
		}
		finally
		{}
	}

	/**
	 * Lists each operation of binding with its documentation, address and SOAP action in three
	 * columns, or returns null when the binding has no operations. The address is the operation's
	 * HTTP location if it has one. Otherwise it is the address of the first endpoint that
	 * implements the binding's interface and uses this very binding. For example, an operation
	 * getQuote with a SOAP action gives Operation, namespace, getQuote, then a WSCP_ADDRESS row
	 * with the endpoint address, then a WSCP_ACTION row with the action.
	 */
	public RowSet getContent(Binding binding) throws IOException, WSDLException
	{
		Class<?>[] types = {String.class, String.class, String.class};
		int row = 0;

		try
		{
			Operation operation = null;
			RowSet result = WLPBase.newExpandingRowSet(types);

			for (BindingOperation bo : binding.getBindingOperations())
			{
				// Use the Operation's QName, or the BindingOperation's if there is no Operation.
				QName qn = null;

				if (null != (operation = bo.getOperation()))
				{
					qn = operation.getQName();
				}
				else
				{
					qn = bo.getQName();
				}

				result.setObject(row, 0, "Operation");
				result.setObject(row, 1, qn.getNamespaceURI());
				result.setObject(row++, 2, qn.getLocalPart());

				// Return Documentation for the BindingOperation.
				Documentation documentation = null;
				String text = null;

				if (null != (documentation = bo.getDocumentation()))
				{
					if (null != (text = documentation.getContent()) && 0 < text.length())
					{
						result.setObject(row, 1, "Documentation");
						result.setObject(row++, 2, text);
					}
				}

				// Return WSCP_ADDRESS
				String bindingAddress = null;

				if (null != (bindingAddress = bo.getHttpLocation()))
				{
					result.setObject(row, 1, "WSCP_ADDRESS");
					result.setObject(row++, 2, bindingAddress);
				}
				else
				{
					// The endpoint search is repeated for each operation. The loop stops at the
					// first endpoint whose binding equals this one, and if that endpoint has no
					// address, no WSCP_ADDRESS row is added.
					List<Endpoint> endpoints = mDescription.findEndpointsImplementingInterface(binding.getInterface());
					if (null != endpoints)
					{
						for (Endpoint ep: endpoints)
						{
							Binding epBinding = ep.getBinding();
							if (epBinding.equals(binding))
							{
								if (null != (bindingAddress=ep.getAddress()))
								{
									result.setObject(row, 1, "WSCP_ADDRESS");
									result.setObject(row++, 2, bindingAddress);
								}
								break;
							}
						}
					}
				}

				// Return the BindingOperation's SOAPAction.
				String soapAction = null;

				if (null != (soapAction = bo.getSoapAction()))
				{
					result.setObject(row, 1, "WSCP_ACTION");
					result.setObject(row++, 2, soapAction);
				}
			}

			// No rows means no operations, because each operation writes at least its Operation
			// row.
			if (0 == row)
			{
				result = null;
			}

			return result;
		}
		finally
		{}
	}

	/**
	 * Builds a stand-alone schema for element and a sample instance of it. The element's type and
	 * the named types it reaches are copied into a new schema, the element is added, and the
	 * schema is written out as text for the Schema row. The sample is then generated from the new
	 * schema's copy of the element, with every type of that schema given '?' as default content.
	 * The sample's leaves therefore carry '?' placeholders for cleanseXML to rename. A
	 * SchemaException is rethrown as an IOException that carries only its message.
	 */
	public ElementContent getContent(Element element) throws IOException, XMLStreamException
	{
		ByteArrayOutputStream baos = null;
		ElementContent elementContent = new ElementContent(element.getQName());
		List<Schema> otherSchemas = null;
		Schema parentSchema = null;
		Schema schema = null;
		SchemaFactory factory = null;
		SchemaWriter schemaWriter = null;
		String schemaReconstructed = null;
		String generatedXML = null;
		XSD2XML xsd2xml = null;

		try
		{
			// Reconstruct the schema for the given element and type.
			factory = SchemaFactory.newInstance();
			schema = factory.newSchema();
			Type type = element.getType();
			if (null != type)
			{
				// Add the type, and recursively the types of its child
				// elements, to the schema.
				QName qn = element.getQName();

				// Level 1 makes addTypeToSchema also copy the target namespace and form defaults
				// of the defining schema.
				addTypeToSchema(schema, 1, qn, type);

				// Without an element QName, use the type's QName.
				if (null == qn)
				{
					qn = type.getQName();
				}

				// Copy the form defaults from the schema that defines the element.
				if (null != qn)
				{
					// As in addTypeToSchema, parentSchema survives the loop only when a schema
					// matched, and the first match wins. The target namespace is not touched here.
					if (null != (otherSchemas = mDescription.getTypes().getSchemas()))
					{
						for (int i = 0 ; i < otherSchemas.size() ; i++)
						{
							parentSchema = otherSchemas.get(i);
							if (null != element)
							{
								if (null != parentSchema.getElement(qn))
								{
									break;
								}
							}
							else
							{
								if (null != parentSchema.getType(qn))
								{
									break;
								}
							}
							parentSchema = null;
						}
						if (null != parentSchema)
						{
							schema.setAttributeFormDefault(parentSchema.getAttributeFormDefault());
							schema.setElementFormDefault(parentSchema.getElementFormDefault());
						}
					}
				}
			}

			mLogger.debug("element.getQName()={}", element.getQName());
			mLogger.debug("element.getRef()={}", element.getRef());
			mLogger.debug("element.getTypee()={}", element.getType());

			// Add element to the schema.
			schema.addElement(element);

			// Print out the XML schema definition for reference purposes.
			schemaWriter = factory.newSchemaWriter();
			baos = new ByteArrayOutputStream();
			// toString() decodes the written bytes with the platform's default charset.
			schemaWriter.writeSchema(schema, baos);
			schemaReconstructed = baos.toString();
			elementContent.setXMLSchema(schemaReconstructed);

			// Retrieve the element again so there is a parent element.
			element = schema.getElement(element.getQName());

			// Generate a dummy XML document for the element.
			xsd2xml = XSD2XML.newInstance();

			mLogger.debug("Schema:\n{}\n", schemaReconstructed);

			// The default map gives '?' for the types it covers. Each type of the reconstructed
			// schema is mapped to '?' as well, so the types copied from the WSDL also produce '?'
			// in the sample.
			Map<Type, Object> defaultContent = XSD2XML.createDefaultMap("?");
			for (Type t: schema.getTypes())
			{
				defaultContent.put(t, "?");
			}

			generatedXML = xsd2xml.printXml(element, defaultContent, true, true);

			elementContent.setXML(generatedXML);
			mLogger.debug("Sample XML:\n{}\n", generatedXML);

			return elementContent;
		}
		catch (SchemaException e)
		{
			throw new IOException(e.getMessage());
		}
		finally
		{
			// Clearing the local here does not affect the caller, because the return value is
			// evaluated before the finally block runs.
			elementContent = null;
		}
	}

	/**
	 * Lists the interface's operations in three columns, each followed by a Documentation row when
	 * it has non-empty documentation. An interface with no operations returns null rather than an
	 * empty RowSet.
	 */
	public RowSet getContent(InterfaceType iface) throws IOException, WSDLException
	{
		Class<?>[] types = {String.class, String.class, String.class};
		int row = 0;
		List<Operation> operations = null;

		try
		{
			// Skip any interface that does not have any operations.
			if (null == (operations = iface.getOperations()) || 0 == operations.size())
			{
				return null;
			}

			RowSet result = WLPBase.newExpandingRowSet(types);

			for (int i = 0 ; i < operations.size() ; i++)
			{
				Operation operation = operations.get(i);
				result.setObject(row, 0, "Operation");
				result.setObject(row, 1, operation.getQName().getNamespaceURI());
				result.setObject(row++, 2, operation.getQName().getLocalPart());

				// Return Documentation for the Operation.
				Documentation documentation = null;
				String text = null;

				if (null != (documentation = operation.getDocumentation()))
				{
					if (null != (text = documentation.getContent()) && 0 != text.length())
					{
						result.setObject(row, 1, "Documentation");
						result.setObject(row++, 2, text);
					}
				}
			}

			return result;
		}
		finally
		{
			operations = null;
		}
	}

	/**
	 * Assembles the message rows for one operation: input, then output, then one block per fault
	 * declared on the binding operation. Each fault is matched to the operation's fault by name.
	 * Each getContent call writes from the row it is given and returns the next free row, so the
	 * blocks follow each other without gaps, and a missing input or output adds nothing. The
	 * binding operation is looked up by the operation's local name.
	 */
	public RowSet getContent(Binding binding, Operation operation) throws IOException, WSDLException
	{
		Class<?>[] types = {String.class, String.class, String.class};

		try
		{
			BindingOperation boper = null;
			int row = 0;
			RowSet result = WLPBase.newExpandingRowSet(types);

			boper = binding.getBindingOperation(operation.getQName().getLocalPart());

			row = getContent("Input", operation.getInput(), boper.getInput(), result, 0);
			row = getContent("Output", operation.getOutput(), boper.getOutput(), result, row);

			for (AbsItfBindingParam aibp : boper.getFaults())
			{
				row = getContent("Fault", operation.getFault(aibp.getName()), aibp, result, row);
			}

			return result;
		}
		finally
		{
		}
	}

	/**
	 * Writes schema and, recursively, its imports and includes to fos. A schema whose target
	 * namespace is in nsSet is skipped; each schema written adds its namespace to nsSet.
	 * A schema error is logged, and the rest of that schema's imports are abandoned.
	 */
	public void dumpSchema(Set<String> nsSet, SchemaWriter schemaWriter, FileOutputStream fos, String indent, Schema schema)
	{
		String testNS = schema.getTargetNamespace();
		// Keying on the target namespace also ends the recursion when schemas import each other.
		// The set accepts null once, so only the first schema that has no target namespace is
		// written.
		if (!nsSet.add(testNS))
		{
			mLogger.debug(indent + "Already have schema w/target namespace: {} ({})",schema.getTargetNamespace(), schema.getDocumentURI());
			return;
		}
		try
		{
			// A schema is written before its imports and includes, and all of them go to the same
			// stream one after another.
			schemaWriter.writeSchema(schema, fos);

			List<Import> imports = null;
			if (null != (imports=schema.getImports()))
			{
				mLogger.debug(indent + "Schema imports");

				for (Import impt: imports)
				{
					Schema importedSchema=impt.getSchema();
					mLogger.debug(indent + "Writing import schema w/target namespace: {} ({})", importedSchema.getTargetNamespace(), importedSchema.getDocumentURI());
					dumpSchema(nsSet, schemaWriter, fos, indent+"   ", importedSchema);
				}
			}
			List<Include> includes = null;
			if (null != (includes=schema.getIncludes()))
			{
				mLogger.debug(indent + "Schema includes");

				for (Include incl: includes)
				{
					Schema includedSchema=incl.getSchema();
					mLogger.debug(indent + "Writing include schema w/target namespace: {} ({})", includedSchema.getTargetNamespace(), includedSchema.getDocumentURI());
					dumpSchema(nsSet, schemaWriter, fos, indent+"   ", includedSchema);
				}
			}
		}
		catch (SchemaException e)
		{
			String msg = e.getMessage();
			mLogger.debug(indent + "Received SchemaException: '{}'", msg);
		}
	}

	/**
	 * Appends the rows for one message (input, output or fault) to result, starting at row, and
	 * returns the next free row. It picks the SOAP version from the binding parameter, finds the
	 * body element and any header elements, and builds sample content for each through
	 * getContent(Element). It then assembles a SOAP envelope and adds rows for the element's
	 * QName, documentation, schema and indented envelope XML. Nothing is written when either
	 * parameter is null. For example, starting at row 4 with documentation present fills rows 4 to
	 * 7 and returns 8.
	 */
	public int getContent(String type, AbsItfParam absParam, AbsItfBindingParam absBindingParam, RowSet result, int row) throws IOException, WSDLException
	{
		Documentation documentation = null;
		Element element = null;
		SOAPFactory soapFactory = null;
		SOAPEnvelope soapEnvelope = null;
		SOAPBody soapBody = null;
		ElementContent elementContent = null;
		String documentationText = null;
		String key = null;
		String xmlText = null;

		try
		{
			if (null == absBindingParam || null == absParam)
			{
				return row;
			}

			// A message without a direct element, such as one built from parts, is only logged
			// here. element is reset to null so that the WSDL 1.1 branches below take it from the
			// parts listed on the SOAP body.
			if (null == (element = absParam.getElement()))
			{
				mLogger.debug(type  + " Operation: {}", absParam.getName());
				mLogger.debug("   Message Name: {}", absParam.getMessageName());
				for (Part part : absParam.getParts())
				{
					mLogger.debug("   Part: {}", part.getPartQName());
					if (null != (element = part.getElement()))
					{
						mLogger.debug("      element: {}", element.getQName());
					}
					if (null != part.getType())
					{
						mLogger.debug("      type: {}", part.getType().getQName());
					}
				}
				element = null;
			}

			// Reset the set of generated placeholder names.
			if (null != mNameSet)
			{
				// Clearing the set once per message keeps header and body placeholders of one
				// envelope unique among themselves, while the same names may appear again in the
				// next message.
				mNameSet.clear();
			}

			// Process the documentation.
			if (null != (documentation = absBindingParam.getDocumentation()))
			{
				documentationText = documentation.getContent();
				// Empty documentation is treated as absent, so no Documentation row is written for
				// it.
				if (null == documentationText || 0 == documentationText.length())
				{
					documentationText = null;
				}
			}

			SOAPBinding4Wsdl20 soapBinding20 = null;

			// Bindings are tried in this order: WSDL 2.0 SOAP, then WSDL 1.1 SOAP 1.2, then WSDL
			// 1.1 SOAP 1.1. Any other kind ends in an IOException.
			if (null != (soapBinding20 = absBindingParam.getSOAP12Binding4Wsdl20()))
			{
				mLogger.debug("Have a WSDL 2.0, SOAP 1.2 Binding: {}", soapBinding20.toString());

				// Build the SOAP Envelope for the operation.
				soapFactory = OMAbstractFactory.getSOAP12Factory();
				soapEnvelope = soapFactory.createSOAPEnvelope();

				// The body element must come from the operation parameter.
				if (null == element)
				{
					throw new IOException("Failed to locate SOAP Body schema element.");
				}

				List<SOAPHeader> listHeaders = null;
				SOAPHeaderBlock headerBlock = null;

				// Check for headers.
				if (null != (listHeaders = soapBinding20.getHeaders()))
				{
					if (0 < listHeaders.size())
					{
						Element elem = null;
						org.apache.axiom.soap.SOAPHeader soapHeader = soapFactory.createSOAPHeader(soapEnvelope);

						for (SOAPHeader hdr: listHeaders)
						{
							// Find the element for the header.
							elem = null;

							// Each header is matched by its QName to a global element in the
							// description's schemas, and the first match wins. No match ends in an
							// IOException.
							Types types = mDescription.getTypes();
							for (Schema s: types.getSchemas())
							{
								if (null != (elem = s.getElement(hdr.getElement())))
								{
									break;
								}
							}

							if (null == elem)
							{
								throw new IOException("Failed to locate SOAP Header schema element.");
							}

							// The header sample is generated the same way as the body sample and
							// draws on the same name set, which keeps its placeholder names apart
							// from the body's.
							elementContent = getContent(elem);

							// Create the header block and populate with content.
							OMElement headerElement = elementContent.getXMLAsOMElement();

							// Copy the namespaces to the header.
							Iterator<?> namespaces = headerElement.getAllDeclaredNamespaces();
							// Each namespace the header sample declares is also declared on the
							// envelope, unless the envelope already declares that URI. Prefixes
							// used inside the header block therefore still resolve after its
							// children are moved.
							while (namespaces.hasNext())
							{
								boolean alreadyDeclared = false;
								Iterator<?> soapNS = null;
								OMNamespace envelopeNS = null;
								OMNamespace headerNS = (OMNamespace)namespaces.next();

								for (soapNS = soapEnvelope.getAllDeclaredNamespaces(); soapNS.hasNext() ; )
								{
									envelopeNS = (OMNamespace)soapNS.next();
									if (envelopeNS.getNamespaceURI().equals(headerNS.getNamespaceURI()))
									{
										alreadyDeclared = true;
										break;
									}
								}

								if (false == alreadyDeclared)
								{
									soapEnvelope.declareNamespace(headerNS);
								}
								headerNS = null;
							}
							namespaces = null;

							// The header block takes the sample root's name and namespace, and the
							// root's children are then moved across one by one.
							headerBlock = soapFactory.createSOAPHeaderBlock(headerElement.getLocalName(), headerElement.getNamespace(), soapHeader);
							headerBlock.setMustUnderstand(hdr.isMustUnderstand());

							OMNode currentChild = headerElement.getFirstOMChild();
							OMNode nextChild = null;
							while (null != currentChild)
							{
								// The next sibling is read before detach, because detaching
								// unlinks the node from its siblings and the walk would otherwise
								// stop after the first child.
								nextChild = currentChild.getNextOMSibling();
								currentChild.detach();
								headerBlock.addChild(currentChild);
								currentChild = nextChild;
							}

							soapHeader.addChild(headerBlock);

							headerElement = null;
							nextChild = null;
							headerBlock = null;
						}
						listHeaders = null;
						soapHeader = null;
					}
					listHeaders = null;
				}
			}
			else
			{
				SOAP12Binding4Wsdl11 soapBinding12 = null;

				if (null != (soapBinding12 = absBindingParam.getSOAP12Binding4Wsdl11()))
				{
					mLogger.debug("Have a WSDL 1.1, SOAP 1.2 Binding: {}", soapBinding12.toString());

					// Build the SOAP Envelope for the operation.
					soapFactory = OMAbstractFactory.getSOAP12Factory();
					soapEnvelope = soapFactory.createSOAPEnvelope();

					List<String> listParts = null;
					SOAP12Body soapBody12 = null;

					// For a part-based message, the body element comes from the parts listed on
					// the SOAP body. firstElement turns false when a second part is reached with
					// element already set. So one part passes, while two parts end in an
					// IOException after the loop. Any listed part without an element also ends in
					// an IOException.
					if (null == element)
					{
						if (null != (soapBody12 = soapBinding12.getBody()))
						{
							if (null != soapBody12.getEncodingStyle())
							{
								mLogger.debug("   encoding style: '{}'", soapBody12.getEncodingStyle());
							}
							mLogger.debug("   body namespace: '{}'", soapBody12.getNamespace());

							listParts = null;
							if (null != (listParts=soapBody12.getParts()))
							{
								boolean firstElement = true;
								for (String part: listParts)
								{
									mLogger.debug("   parts: '{}'", part);

									if (null != element)
									{
										firstElement = false;
									}

									Part bodyPart = absParam.getPart(part);
									element = bodyPart.getElement();
									if (null == element)
									{
										throw new IOException("Failed to locate SOAP Body schema element.");
									}
								}
								if (false == firstElement)
								{
									throw new IOException("SOAP Message has multiple top level parts.");
								}
							}
						}
					}

					List<SOAP12Header> listHeaders =  null;
					SOAPHeaderBlock headerBlock = null;

					// Check for headers.
					if (null != (listHeaders = soapBinding12.getHeaders()))
					{
						if (0 < listHeaders.size())
						{
							Element elem = null;
							org.apache.axiom.soap.SOAPHeader soapHeader = soapFactory.createSOAPHeader(soapEnvelope);

							for (SOAP12Header hdr: listHeaders)
							{
								// Find the element for the header.
								elem = null;

								Types types = mDescription.getTypes();
								for (Schema s: types.getSchemas())
								{
									// The header's part name is used as the element's local name
									// and is tried against each schema's target namespace in turn.
									QName elemQN = new QName(s.getTargetNamespace(), hdr.getPart());
									if (null != (elem = s.getElement(elemQN)))
									{
										break;
									}
								}

								if (null == elem)
								{
									throw new IOException("Failed to locate SOAP Header schema element.");
								}

								elementContent = getContent(elem);

								// Create the header block and populate with content.
								OMElement headerElement = elementContent.getXMLAsOMElement();

								// Copy the namespaces to the header.
								Iterator<?> namespaces = headerElement.getAllDeclaredNamespaces();
								while (namespaces.hasNext())
								{
									boolean alreadyDeclared = false;
									Iterator<?> soapNS = null;
									OMNamespace envelopeNS = null;
									OMNamespace headerNS = (OMNamespace)namespaces.next();

									for (soapNS = soapEnvelope.getAllDeclaredNamespaces(); soapNS.hasNext() ; )
									{
										envelopeNS = (OMNamespace)soapNS.next();
										if (envelopeNS.getNamespaceURI().equals(headerNS.getNamespaceURI()))
										{
											alreadyDeclared = true;
											break;
										}
									}

									if (false == alreadyDeclared)
									{
										soapEnvelope.declareNamespace(headerNS);
									}
									headerNS = null;
								}
								namespaces = null;

								headerBlock = soapFactory.createSOAPHeaderBlock(headerElement.getLocalName(), headerElement.getNamespace(), soapHeader);

								OMNode currentChild = headerElement.getFirstOMChild();
								OMNode nextChild = null;
								while (null != currentChild)
								{
									nextChild = currentChild.getNextOMSibling();
									currentChild.detach();
									headerBlock.addChild(currentChild);
									currentChild = nextChild;
								}

								soapHeader.addChild(headerBlock);

								headerElement = null;
								nextChild = null;
								headerBlock = null;
							}
							listHeaders = null;
							soapHeader = null;
						}
						listHeaders = null;
					}
					soapBinding12 = null;
					soapBody12 = null;
					listParts = null;
				}
				else
				{
					SOAP11Binding4Wsdl11 soapBinding11 = null;

					if (null == (soapBinding11 = absBindingParam.getSOAP11Binding4Wsdl11()))
					{
						throw new IOException("Unsupported binding.");
					}

					mLogger.debug("Have a WSDL 1.1, SOAP 1.1 Binding: {}", soapBinding11.toString());

					// Build the SOAP Envelope for the operation.
					soapFactory = OMAbstractFactory.getSOAP11Factory();
					soapEnvelope = soapFactory.createSOAPEnvelope();

					SOAP11Body soapBody11 = null;
					List<String> listParts = null;

					if (null == element)
					{
						if (null != (soapBody11 = soapBinding11.getBody()))
						{
							if (null != soapBody11.getEncodingStyles())
							{
								for (String style: soapBody11.getEncodingStyles())
								{
									mLogger.debug("   encoding style: '{}'", style);
								}
							}
							mLogger.debug("   body namespace: '{}'", soapBody11.getNamespace());

							listParts = null;
							if (null != (listParts=soapBody11.getParts()))
							{
								boolean firstElement = true;
								for (String part: listParts)
								{
									mLogger.debug("   parts: '{}'", part);

									if (null != element)
									{
										firstElement = false;
									}

									Part bodyPart = absParam.getPart(part);
									element = bodyPart.getElement();
									if (null == element)
									{
										throw new IOException("Failed to locate SOAP Body schema element.");
									}
								}
								if (false == firstElement)
								{
									throw new IOException("SOAP Message has multiple top level parts.");
								}
							}
						}
					}

					List<SOAP11Header> listHeaders =  null;
					SOAPHeaderBlock headerBlock = null;

					// Check for headers.
					if (null != (listHeaders = soapBinding11.getHeaders()))
					{
						if (0 < listHeaders.size())
						{
							org.apache.axiom.soap.SOAPHeader soapHeader = soapFactory.createSOAPHeader(soapEnvelope);

							for (SOAP11Header hdr: listHeaders)
							{
								Element elem = null;

								mLogger.debug("Processing SOAP Header: {}", hdr.getPart());
								mLogger.debug("  Message: {}", hdr.getMessage());
								mLogger.debug("  Namespace: {}", hdr.getNamespace());

								// A SOAP 1.1 header is resolved first through the message part of
								// that name. Failing that, each schema is tried with its own
								// target namespace and then with the header's namespace, in both
								// cases with the part name as the local name.
								Part headerPart = absParam.getPart(hdr.getPart());
								if (null != headerPart)
								{
									elem = headerPart.getElement();
								}

								// Find the element for the header.
								if (null == elem)
								{
									Types types = mDescription.getTypes();
									for (Schema s: types.getSchemas())
									{
										QName elemQN = new QName(s.getTargetNamespace(), hdr.getPart());
										mLogger.debug("   Looking for Part QName: {}", elemQN);

										if (null != (elem = s.getElement(elemQN)))
										{
											break;
										}
										elemQN = new QName(hdr.getNamespace(), hdr.getPart());
										mLogger.debug("   Looking for Part QName: {}", elemQN);
										if (null != (elem = s.getElement(elemQN)))
										{
											break;
										}
									}
								}

								if (null == elem)
								{
									throw new IOException("Failed to locate SOAP Header schema element.");
								}

								elementContent = getContent(elem);

								// Create the header block and populate with content.
								OMElement headerElement = elementContent.getXMLAsOMElement();

								// Copy the namespaces to the header.
								Iterator<?> namespaces = headerElement.getAllDeclaredNamespaces();
								while (namespaces.hasNext())
								{
									boolean alreadyDeclared = false;
									Iterator<?> soapNS = null;
									OMNamespace envelopeNS = null;
									OMNamespace headerNS = (OMNamespace)namespaces.next();

									for (soapNS = soapEnvelope.getAllDeclaredNamespaces(); soapNS.hasNext() ; )
									{
										envelopeNS = (OMNamespace)soapNS.next();
										if (envelopeNS.getNamespaceURI().equals(headerNS.getNamespaceURI()))
										{
											alreadyDeclared = true;
											break;
										}
									}

									if (false == alreadyDeclared)
									{
										soapEnvelope.declareNamespace(headerNS);
									}
									headerNS = null;
								}
								namespaces = null;

								headerBlock = soapFactory.createSOAPHeaderBlock(headerElement.getLocalName(), headerElement.getNamespace(), soapHeader);

								OMNode currentChild = headerElement.getFirstOMChild();
								OMNode nextChild = null;
								while (null != currentChild)
								{
									nextChild = currentChild.getNextOMSibling();
									currentChild.detach();
									headerBlock.addChild(currentChild);
									currentChild = nextChild;
								}

								soapHeader.addChild(headerBlock);

								headerElement = null;
								nextChild = null;
								headerBlock = null;
							}
							listHeaders = null;
							soapHeader = null;
						}
						listHeaders = null;
					}
					soapBinding11 = null;
					soapBody11 = null;
					listParts = null;
				}
			}

			// The body is created after any header, so the envelope holds Header before Body.
			soapBody = soapFactory.createSOAPBody(soapEnvelope);
			if (null != element)
			{
				elementContent = getContent(element);

				// Peek at the top level element to see if it is required or not.
				OMElement omelem = elementContent.getXMLAsOMElement();
				// After cleansing, a root whose text was '?' reads {name} and gets a Required
				// comment before it in the body. Any other non-empty text, such as [name] from
				// '??', gives an Optional comment. A root with no direct text of its own, such as
				// one with only child elements, gets no comment.
				String elementText = omelem.getText().trim();
				if (!elementText.isEmpty())
				{
					if (elementText.startsWith("{"))
					{
						soapBody.getOMFactory().createOMComment(soapBody," Required ");
					}
					else
					{
						soapBody.getOMFactory().createOMComment(soapBody," Optional ");
					}
				}

				soapBody.addChild(omelem);
			}

			soapEnvelope.build();
			// The whole envelope is cleansed again with adjustNS on, which gathers namespace
			// declarations onto the envelope root and renames clashing prefixes. The placeholders
			// set earlier stay as they are because they no longer equal '?' or '??'.
			// toStringWithConsume then serialises the copy.
			String soapEnvelopeString = cleanseXML(null,soapEnvelope, true).toStringWithConsume();
			soapEnvelope.close(false);

			// The message row carries the kind in column 0 and, when there is a body element, its
			// namespace and local name. Without a body element the row still takes a slot, holding
			// only the kind.
			result.setObject(row, 0, type);
			if (null != element)
			{
				result.setObject(row, 1, element.getQName().getNamespaceURI());
				result.setObject(row, 2, element.getQName().getLocalPart());
			}
			row++;
			if (null != documentationText)
			{
				result.setObject(row, 1, "Documentation");
				result.setObject(row++, 2, documentationText);
			}
			if (null != elementContent && null != (xmlText = elementContent.getXMLSchema()))
			{
				result.setObject(row, 1, "Schema");
				result.setObject(row++, 2, xmlText);
			}

			// Format the XML result.
			try
			{
				StringReader reader = new StringReader(soapEnvelopeString);
				Source xmlSource = new StreamSource(reader);
				StringWriter stringWriter = new StringWriter();
				StreamResult xmlResult = new StreamResult(stringWriter);

				TransformerFactory transformerFactory = TransformerFactory.newInstance();
				Transformer transformer = transformerFactory.newTransformer();
				transformer.setOutputProperty(OutputKeys.INDENT, "yes");
				transformer.setOutputProperty(OutputKeys.METHOD, "xml");

				// Set the indent amount.
				Properties properties = null;
				Enumeration<?> enumeration = null;

				// Sets the indent amount to 3 through whichever output property key ends in
				// }indent-amount, a processor-specific name. If no such key is listed, the
				// processor's default amount stays.
				if (null != (properties = transformer.getOutputProperties()) && null != (enumeration = properties.propertyNames()))
				{
					while (enumeration.hasMoreElements())
					{
						key = (String)(enumeration.nextElement());
						if (key.endsWith("}indent-amount"))
						{
							transformer.setOutputProperty(key, "3");
							break;
						}
					}
				}

				transformer.transform(xmlSource, xmlResult);

				// Line breaks are normalised to \n, so the XML row uses the same line ending
				// whatever the platform's separator is.
				if (System.getProperty("line.separator").equals("\n"))
				{
					xmlText = stringWriter.toString();
				}
				else
				{
					xmlText = stringWriter.toString().replaceAll(System.getProperty("line.separator"), "\n");
				}
				stringWriter.close();
			}
			catch (TransformerConfigurationException e)
			{}
			catch (TransformerException e)
			{}

			result.setObject(row, 1, "XML");
			result.setObject(row++, 2, xmlText);
			mLogger.debug("Complete envelope: {}", xmlText);

			return row;
		}
		catch (XMLStreamException e)
		{
			throw new IOException(e.getMessage());
		}
		finally
		{
			documentation = null;
			element = null;
			soapFactory = null;
			soapEnvelope = null;
			soapBody = null;
			elementContent = null;
			documentationText = null;
			key = null;
			xmlText = null;
		}
	}

	/**
	 * Lists each endpoint of service in three columns, with its documentation and then its
	 * binding's name and namespace, in that order. Endpoints with a non-SOAP binding are left out,
	 * while an endpoint with no binding is listed without Binding rows. Returns null when nothing
	 * was listed.
	 */
	public RowSet getContent(Service service) throws IOException, WSDLException
	{
		Class<?>[] types = {String.class, String.class, String.class};
		int row = 0;
		RowSet result = WLPBase.newExpandingRowSet(types);
		Binding binding = null;
		Documentation documentation = null;
		QName qnBinding = null;
		String stringData = null;

		try
		{
			for (Endpoint endpoint : service.getEndpoints())
			{
				// Skip endpoints whose binding is not a SOAP binding.
				if (null == (binding = endpoint.getBinding()) ||
					binding.getTypeOfBinding().equals(AbsItfBinding.BindingConstants.SOAP11_BINDING4WSDL11) ||
					binding.getTypeOfBinding().equals(AbsItfBinding.BindingConstants.SOAP12_BINDING4WSDL11) ||
					binding.getTypeOfBinding().equals(AbsItfBinding.BindingConstants.SOAP_BINDING4WSDL20))
				{
					mLogger.debug("Returning Endpoint: {}", endpoint.getName());
					result.setObject(row, 0, "Endpoint");
					result.setObject(row++, 1, endpoint.getName());

					if (null != (documentation = endpoint.getDocumentation()))
					{
						if (null != (stringData = documentation.getContent()) && 0 != stringData.length())
						{
							result.setObject(row, 1, "Documentation");
							result.setObject(row++, 2, stringData);
						}
					}

					// Return the Endpoint's Binding's QName.
					if (null != binding && null != (qnBinding = binding.getQName()))
					{
						mLogger.debug("Returning Endpoint Binding: {}", qnBinding.toString());
						result.setObject(row, 1, "Binding.Name");
						result.setObject(row++, 2, qnBinding.getLocalPart());
						result.setObject(row, 1, "Binding.Namespace");
						result.setObject(row++, 2, qnBinding.getNamespaceURI());
					}
				}
			}
			if (0 == row)
			{
				result = null;
			}
		}
		finally
		{
			binding = null;
			documentation = null;
			qnBinding = null;
			stringData = null;
		}

		return result;
	}

	public InterfaceType getInterface(QName qName)
	{
		return mDescription.getInterface(qName);
	}

	/**
	 * Returns description-level key/value pairs in a fixed-size RowSet, so the rows are counted
	 * first and the count must match what is written. Two rows, TargetNamespace and Version, are
	 * always present. One more is added for non-empty documentation and two for a description
	 * QName, so with both the size is 5. Adding a row here requires raising the count too.
	 */
	public RowSet getProperties() throws IOException, WSDLException
	{
		Class<?>[] types = {String.class, String.class};
		int row = 2;

		try
		{
			Documentation documentation = mDescription.getDocumentation();
			String docText = null;
			if (null != documentation)
			{
				if (null != (docText = documentation.getContent()) && 0 != docText.length())
				{
					++row;
				}
				else
				{
					docText = null;
				}
			}

			QName qName = mDescription.getQName();
			if (null != qName)
			{
				row += 2;
			}

			RowSet result = WLPBase.newFixedRowSet(row, types);
			row = 0;

			if (null != qName)
			{
				result.setObject(row, 0, "QName.namespace");
				result.setObject(row++, 1, qName.getNamespaceURI());
				result.setObject(row, 0, "QName.name");
				result.setObject(row++, 1, qName.getLocalPart());
			}
			result.setObject(row, 0, "TargetNamespace");
			result.setObject(row++, 1, mDescription.getTargetNamespace());

			result.setObject(row, 0, "Version");
			result.setObject(row++, 1, mDescription.getVersion().toString());

			if (null != docText)
			{
				result.setObject(row, 0, "Documentation");
				result.setObject(row++, 1, docText);
			}

			return result;
		}
		finally
		{
		}
	}

	/**
	 * Key/value pairs for a binding, counted before the fixed RowSet is made. There is one row for
	 * non-empty documentation, two for the interface QName and one for a document or rpc style.
	 * With none of these the result is an empty RowSet rather than null, and a binding with no
	 * style gets no Style row.
	 */
	public RowSet getProperties(Binding binding) throws IOException, WSDLException
	{
		Class<?>[] types = {String.class, String.class};
		int row = 0;
		QName qName = null;
		String docText = null;
		String style = null;

		Documentation documentation = binding.getDocumentation();
		if (null != documentation)
		{
			if (null != (docText = documentation.getContent()) && 0 != docText.length())
			{
				++row;
			}
			else
			{
				docText = null;
			}
		}
		InterfaceType iface = null;
		if (null != (iface = binding.getInterface()))
		{
			qName = iface.getQName();
			if (null != qName)
			{
				row += 2;
			}
			iface = null;
		}
		if (AbsItfBinding.StyleConstant.DOCUMENT == binding.getStyle())
		{
			style = "document";
			++row;
		}
		else if (AbsItfBinding.StyleConstant.RPC == binding.getStyle())
		{
			style = "rpc";
			++row;
		}

		RowSet result = WLPBase.newFixedRowSet(row, types);
		row = 0;

		if (null != docText)
		{
			result.setObject(row, 0, "Documentation");
			result.setObject(row++, 1, docText);
			docText = null;
		}

		if (null != qName)
		{
			result.setObject(row, 0, "Interface.Name");
			result.setObject(row++, 1, qName.getLocalPart());
			result.setObject(row, 0, "Interface.Namespace");
			result.setObject(row++, 1, qName.getNamespaceURI());
			qName = null;
		}

		if (null != style)
		{
			result.setObject(row, 0, "Style");
			result.setObject(row++, 1, style);
		}

		return result;
	}

	/**
	 * Only documentation is reported, so an interface without non-empty documentation yields null.
	 */
	public RowSet getProperties(InterfaceType iface) throws IOException, WSDLException
	{
		Class<?>[] types = {String.class, String.class};
		RowSet result = null;
		int row = 0;
		String docText = null;

		Documentation documentation = iface.getDocumentation();
		if (null != documentation)
		{
			if (null != (docText = documentation.getContent()) && 0 != docText.length())
			{
				++row;
			}
			else
			{
				docText = null;
			}
		}
		if (0 != row)
		{
			result = WLPBase.newFixedRowSet(row, types);
			row = 0;

			if (null != docText)
			{
				result.setObject(row, 0, "Documentation");
				result.setObject(row++, 1, docText);
				docText = null;
			}
		}
		return result;
	}

	/**
	 * Reports a service's documentation and, when its WSDL 2.0 bindings point to an interface,
	 * that interface's name and namespace. Every such binding must share the same interface
	 * object, otherwise a WSDLException is thrown; WSDL 1.1 bindings are not consulted. Returns
	 * null when there is nothing to report. Clearing result in the finally block does not change
	 * the returned value, which is already evaluated.
	 */
	public RowSet getProperties(Service service) throws IOException, WSDLException
	{
		Class<?>[] types = {String.class, String.class};
		int row = 0;
		String docText = null;
		InterfaceType ifaceFirst = null;
		QName qName = null;
		RowSet result = null;

		try
		{
			Documentation documentation = service.getDocumentation();
			if (null != documentation)
			{
				if (null != (docText = documentation.getContent()) && 0 != docText.length())
				{
					++row;
				}
				else
				{
					docText = null;
				}
			}
			for (Endpoint ep: service.getEndpoints())
			{
				Binding binding = null;
				if (null != (binding = ep.getBinding()) && binding.getTypeOfBinding().equals(AbsItfBinding.BindingConstants.SOAP_BINDING4WSDL20))
				{
					InterfaceType iface = null;
					if (null != (iface = binding.getInterface()))
					{
						if (null == ifaceFirst)
						{
							ifaceFirst=iface;
						}
						else if (ifaceFirst != iface)
						{
							throw new WSDLException("WSDL 1.1: The endpoints of this service do not implement the same interface");
						}
					}
				}
			}
			if (null != ifaceFirst)
			{
				if (null != (qName = ifaceFirst.getQName()))
				{
					row += 2;
				}
			}
			if (0 != row)
			{
				result = WLPBase.newFixedRowSet(row, types);
				row = 0;
				if (null != docText)
				{
					result.setObject(row, 0, "Documentation");
					result.setObject(row++, 1, docText);
					docText = null;
				}
				if (null != qName)
				{
					result.setObject(row, 0, "Interface.Name");
					result.setObject(row++, 1, qName.getLocalPart());
					result.setObject(row, 0, "Interface.Namespace");
					result.setObject(row++, 1, qName.getNamespaceURI());
					qName = null;
				}
			}
			return result;
		}
		finally
		{
			docText = null;
			ifaceFirst = null;
			qName = null;
			result = null;
		}
	}

	public Service getService(QName qName)
	{
		return mDescription.getService(qName);
	}

	/**
	 * Returns candidate if no placeholder in this message has used it yet, and records it in
	 * mNameSet. On a clash it retries with the parent element's name prepended, climbing one
	 * ancestor per retry. Once no element parent is left, it appends the first free number,
	 * starting at 2. Example: a second qty under line under order becomes line_qty, and a third
	 * becomes order_line_qty. If that is also taken and order is the root, the result is
	 * order_line_qty2. The numeric search stops at 1000000.
	 */
	private String needAName(OMElement omElement, String candidate)
	{
		OMElement omParent = null;
		int i = 1;

		if (null == mNameSet)
		{
			mNameSet = new HashSet<String>();
		}
		if (mNameSet.add(candidate))
		{
			return candidate;
		}
		else if ((omElement.getParent()) instanceof OMElement)
		{
			omParent = (OMElement)(omElement.getParent());
			return(needAName(omParent, omParent.getLocalName() + "_" + candidate));
		}

		// Append the first free numeric suffix.
		do
		{
			i++;
		}
		while (!mNameSet.add(candidate + i) && i < 1000000);

		return candidate + i;
	}

	/**
	* Resolves extension bases that EasyWSDL left unset: the base type's
	* QName is taken from the parsed extension model and looked up in all
	* schemas of the description.
	*/
	public void patch()
	{
		Types types = null;

		try
		{
			if (null != (types = mDescription.getTypes()))
			{
				for (Schema schema : types.getSchemas())
				{
					for (Type type: schema.getTypes())
					{
						if (type instanceof ComplexType)
						{
							ComplexType complexType = (ComplexType)type;
							SimpleContent simpleContent = null;
							ComplexContent complexContent = null;
							Extension extension = null;
	
							if (complexType.hasComplexContent())
							{
								complexContent = complexType.getComplexContent();
								if (null != complexContent)
								{
									extension = complexContent.getExtension();
								}
							}
							else if (complexType.hasSimpleContent())
							{
								simpleContent = complexType.getSimpleContent();
								if (null != simpleContent)
								{
									extension = simpleContent.getExtension();
								}
							}
							// Only complex or simple content extensions with no base set are
							// touched. The first schema that defines the base QName supplies the
							// base, and a QName found in no schema leaves it unset. This must run
							// before addTypeToSchema, which reaches base types only through
							// getBase.
							if (null != extension)
							{
								if (null == extension.getBase())
								{
									// Have an extension without a base schemaType.
									if (extension instanceof ExtensionImpl)
									{
										ExtensionImpl extensionImpl = (ExtensionImpl)extension;
										if (extensionImpl.getModel() instanceof ExtensionType)
										{
											ExtensionType extensionType = extensionImpl.getModel();
											QName qName = null;
											if (null != (qName=extensionType.getBase()))
											{
												for (Schema schemaX: mDescription.getTypes().getSchemas())
												{
													Type parentType = schemaX.getType(qName);
													if (null != parentType)
													{
														extension.setBase(parentType);
														break;
													}
												}
											}
											extensionType = null;
										}
										extensionImpl = null;
									}
								}
							}
						}
					}
				}
			}
		}
		finally
		{
			types = null;
		}
	}

	/**
	 * Reads the WSDL named by the caller's properties. WSCP_WSDL holds the document itself and
	 * WSCP_WSDL_ADDRESS its location, and exactly one of them must be set. An http or https
	 * address is fetched with the caller's HTTP client, any other URL is read by EasyWSDL
	 * directly, and inline text is read as UTF-8 bytes. A WSDL 2.0 result is rejected, and patch
	 * then resolves extension bases before any other method runs. Connection, URI, WSDL and XML
	 * failures are rethrown as IOExceptions with a descriptive message.
	 */
	public WSDLDiscovery(WebServiceClientJPC wsMethod) throws IOException
	{
		BasicHttpContext httpContext = null;
		ByteArrayInputStream byteArrayInputStream = null;
		InputSource inputSource = null;

		try
		{
			mLogger = LoggerFactory.getLogger(wsMethod.getLogger().getName() + ".Discovery");

			String propWSDL = wsMethod.mProperties.getProperty("WSCP_WSDL");
			String propWSDLAddress = wsMethod.mProperties.getProperty("WSCP_WSDL_ADDRESS");
			if (null == propWSDLAddress && null == propWSDL)
			{
				throw new IOException("Either a WSDL address or content must be specified for discovery.");
			}
			else if (null != propWSDLAddress && null != propWSDL)
			{
				throw new IOException("Only one of a WSDL content or address may be specified.");
			}

			WSDLFactory factory = WSDLFactory.newInstance();
			WSDLReader wsdlReader = factory.newWSDLReader();

			// Verbose reading follows debug logging. Import fetching is switched on explicitly
			// only when trace logging is enabled; at other levels the reader's default applies.
			if (mLogger.isDebugEnabled())
			{
				wsdlReader.setFeature(WSDLReader.FeatureConstants.VERBOSE, true);
			}
			if (mLogger.isTraceEnabled())
			{
				wsdlReader.setFeature(WSDLReader.FeatureConstants.IMPORT_DOCUMENTS, true);
			}

			if (null != propWSDLAddress)
			{
				URL propertyURL = new URL(propWSDLAddress);
				if (propertyURL.getProtocol().equals("http") || propertyURL.getProtocol().equals("https"))
				{
					HttpClient httpClient = wsMethod.getHttpClient(wsMethod.mProperties, "WSCP_WSDL_", "soap-client-config.xml");
					HttpGet httpRequest =  new HttpGet(wsMethod.mProperties.getProperty("WSCP_WSDL_ADDRESS"));
					// Preemptive basic authentication is enabled when
					// WSCP_PREEMPTIVE_AUTHENTICATION parses as true, which Boolean.valueOf accepts
					// in any letter case. It works by registering a BasicScheme for the request's
					// host and port in an auth cache carried by the request context. Otherwise the
					// context stays null.
					String preemptive = wsMethod.mProperties.getProperty("WSCP_PREEMPTIVE_AUTHENTICATION");
					if (null != preemptive && 0 < preemptive.length())
					{
						if (Boolean.valueOf(preemptive))
						{
							AuthCache authCache = new BasicAuthCache();
							BasicScheme basicAuth = new BasicScheme();
							authCache.put(new HttpHost(httpRequest.getURI().getHost(), httpRequest.getURI().getPort(), "http"), basicAuth);

							httpContext = new BasicHttpContext();
							httpContext.setAttribute("http.auth.auth-cache", authCache);
						}
					}
					HttpResponse httpResult = httpClient.execute(httpRequest, httpContext);
					HttpEntity entity = httpResult.getEntity();

					StatusLine status = httpResult.getStatusLine();
					mLogger.debug("httpClient.execute(): statusCode={}, text='{}'", status.getStatusCode(), status.getReasonPhrase());
					// Any status other than 200 releases the response body and fails with the
					// status code and reason phrase.
					if (200 != status.getStatusCode())
					{
						EntityUtils.consumeQuietly(entity);
						throw new IOException(status.getStatusCode() + " - " + status.getReasonPhrase());
					}

					inputSource = new InputSource(entity.getContent());
					// The address is set as the system ID so that relative references in the WSDL
					// can resolve against it.
					inputSource.setSystemId(propWSDLAddress);
					mDescription = wsdlReader.read(inputSource);
					// The entity is drained only after the reader has finished parsing from its
					// stream.
					EntityUtils.consumeQuietly(entity);
					inputSource = null;
				}
				else
				{
					mDescription = wsdlReader.read(propertyURL);
				}
				propertyURL = null;
			}
			else
			{
				byteArrayInputStream = new ByteArrayInputStream(propWSDL.getBytes("UTF-8"));
				inputSource = new InputSource(byteArrayInputStream);
				mDescription = wsdlReader.read(inputSource);
			}
			// The version check applies to all three read paths and runs after parsing.
			if (AbsItfDescription.WSDLVersionConstants.WSDL20 == mDescription.getVersion())
			{
				// WSDL 2.0 description.
				throw new IOException("WSDL 2.0 is not supported.");
			}
			patch();

			// Debug logging lists the version, the documentation, and each schema's location,
			// target namespace and imports; it does not change the loaded description.
			if (mLogger.isDebugEnabled())
			{
				mLogger.debug("WSDL Version: {}", mDescription.getVersion().name());

				Documentation documentation = mDescription.getDocumentation();
				String doc = null;
				if (null != documentation)
				{
					if (null != (doc=documentation.getContent()) && 0 != doc.length())
					{
						mLogger.debug("   Documentation: {}", doc);
					}
				}

				Types types = null;
				List<Schema> schemas = null;

				if (null != (types = mDescription.getTypes()) && null != (schemas = types.getSchemas()) && 0 < schemas.size())
				{
					mLogger.debug("Schemas:");
					URI uri = null;

					for (Schema schema : schemas)
					{
						if (null != (uri = schema.getDocumentURI()))
						{
							mLogger.debug("   Document URI: {}", uri);
						}
						if (null != schema.getTargetNamespace())
						{
							mLogger.debug("   Target Namespace: {}", schema.getTargetNamespace());
						}

						List<Import> listImport = null;

						if (null != (listImport = schema.getImports()) && 0 < listImport.size())
						{
							mLogger.debug("   Imports:");
							for (Import imp : listImport)
							{
								mLogger.debug("      Namespace URI: {}", imp.getNamespaceURI());
								documentation = imp.getDocumentation();
								if (null != documentation)
								{
									if (null != (doc=documentation.getContent()) && 0 != doc.length())
									{
										mLogger.debug("      Documentation: {}", doc);
									}
								}
								if (null != (uri = imp.getLocationURI()))
								{
									mLogger.debug("      Location URI: {}", uri);
								}
								Map<QName, String> otherAttributes = null;
								if (null != (otherAttributes = imp.getOtherAttributes()) && 0 < otherAttributes.size())
								{
									mLogger.debug("      Attributes:");

									for (Map.Entry<QName, String> att : otherAttributes.entrySet())
									{
										mLogger.debug("         Key: {}, Value: {}", att.getKey(), att.getValue());
									}
								}
								otherAttributes = null;
							}
						}
					}
				}
			}
		}
		catch (ConnectException e)
		{
			// ConnectException is itself an IOException and is caught here only to give a clearer
			// message. Other IOExceptions propagate unchanged.
			String msg = "Failed to contact the server for the requested WSDL (" + e.getMessage() + ").";
			throw new IOException(msg);
		}
		catch (URISyntaxException e)
		{
			String msg = "Failed to resolve the input source to a URI (" + e.getMessage() + ").";
			throw new IOException(msg);
		}
		catch (WSDLException e)
		{
			String msg = "Failed to instantiate a WSDLFactory (" + e.getMessage() + ").";
			throw new IOException(msg);
		}
		catch (XmlException e)
		{
			mLogger.error("Caught XMLException {}", e.getMessage());
			throw new IOException("Failed to read the WSDL (" + e.getMessage() + ").");
		}
		finally
		{
			// Only the inline-WSDL path opens this stream; the HTTP entity stream is consumed
			// where it is read.
			if (null != byteArrayInputStream)
			{
				byteArrayInputStream.close();
				byteArrayInputStream = null;
			}
			inputSource = null;
		}
	}
}

/*
 * Builds a sample XML instance of a schema element by recursing through its declaration.
 * generateElement resolves a reference, chooses the namespace from whether the element is global
 * and from its form, and then either fills a leaf's text through valueOf or passes a complex type
 * to expand. expand tracks the types in progress on the mExpanding stack and calls addContent.
 * addContent writes the extension base, then the attributes, then one child group, calling
 * generateElement for each child. mNamespaces lives as long as the instance, so prefixes stay
 * numbered and reused across every call made on it.
 */
package org.ow2.easywsdl.tooling.xsd2xml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.jdom2.Element;
import org.jdom2.Namespace;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;
import org.ow2.easywsdl.schema.DefaultSchemaImpl;
import org.ow2.easywsdl.schema.api.Attribute;
import org.ow2.easywsdl.schema.api.ComplexType;
import org.ow2.easywsdl.schema.api.Extension;
import org.ow2.easywsdl.schema.api.SchemaException;
import org.ow2.easywsdl.schema.api.SimpleType;
import org.ow2.easywsdl.schema.api.Type;
import org.ow2.easywsdl.schema.api.absItf.AbsItfAttribute;
import org.ow2.easywsdl.schema.api.absItf.AbsItfElement;
import org.ow2.easywsdl.schema.api.absItf.AbsItfGroup;
import org.ow2.easywsdl.schema.api.absItf.AbsItfSchema;
import org.ow2.easywsdl.schema.api.abstractElmt.AbstractSchemaElementImpl;
import org.ow2.easywsdl.schema.impl.ExtensionImpl;
import org.ow2.easywsdl.schema.org.w3._2001.xmlschema.Annotated;
import org.ow2.easywsdl.schema.org.w3._2001.xmlschema.ExtensionType;
import org.ow2.easywsdl.schema.org.w3._2001.xmlschema.FormChoice;

/**
 * Generates a sample XML instance of a schema element. A leaf's text is the default value of its
 * type; an optional element (minOccurs 0) or attribute (use optional) holds "??" instead. The
 * content models sequence, all and choice (every alternative, each optional), complexContent
 * extension (base first) and simpleContent are followed, element references are resolved, and a
 * type that contains itself is not expanded again.
 */
public class XSD2XMLImpl extends XSD2XML
{
   /**
    * A type whose QName lies in this namespace counts as built-in and is never expanded, even when
    * it is a ComplexType.
    */
   private static final String XSD_NS = "http://www.w3.org/2001/XMLSchema";
   /**
    * Replaces the text of optional leaves, of leaf alternatives in a choice and of every attribute
    * that is not required.
    */
   private static final String OPTIONAL = "??";

   /** Prefixes given to namespace URIs, in order of first use. */
   private final Map<String, Namespace> mNamespaces = new HashMap<String, Namespace>();

   /** The complex types being expanded, outermost first. */
   private final List<Type> mExpanding = new ArrayList<Type>();

   public String printXml(AbsItfElement element, Object defaultValue) throws SchemaException
   {
      // createDefaultMap, from the superclass, turns the single value into the type-to-value map;
      // attributes are written and unresolved elements kept.
      return printXml(element, createDefaultMap(defaultValue), true, true);
   }

   public String printXml(AbsItfElement element, Map<Type, Object> defaultValueMap, boolean hasDefaultAttr,
         boolean keepUndefinedElements) throws SchemaException
   {
      // Starts at depth 0 with no default form: when a schema states no elementFormDefault, formOf
      // returns null, so local elements come out unqualified.
      Element xml = generateElement(element, defaultValueMap, null, 0, hasDefaultAttr, keepUndefinedElements);
      // The pretty format without the XML declaration, so the string starts at the sample's root
      // element.
      return new XMLOutputter(Format.getPrettyFormat().setOmitDeclaration(true)).outputString(xml);
   }

   public Element generateElement(AbsItfElement element, Object defaultValue) throws SchemaException
   {
      // Same defaults as the one-value printXml, but the JDOM element is returned instead of its
      // text.
      return generateElement(element, createDefaultMap(defaultValue), null, 0, true, true);
   }

   /**
    * @param defaultForm the form of local elements whose schema states none
    * @param wildcardCounter how deep the element lies below the one asked for
    * @param hasDefaultAttr whether attributes are written
    * @param keepUndefinedElements whether an element whose type is not resolved is written, empty
    * @return the sample element, or null for an unresolved one that is not kept
    */
   public Element generateElement(AbsItfElement element, Map<Type, Object> defaultValueMap, FormChoice defaultForm,
         int wildcardCounter, boolean hasDefaultAttr, boolean keepUndefinedElements) throws SchemaException
   {
      // The declaration whose type, schema and form are used; for a reference it becomes the
      // global element the reference names.
      AbsItfElement declared = element;
      if (null != element.getRef())
      {
         declared = findElement(element, element.getRef());
         if (null == declared)
         {
            // An unresolved reference yields an empty element named after the reference, or null;
            // addMinOccursEqual0OrArrayElement is not applied to it.
            return keepUndefinedElements ? new Element(element.getRef().getLocalPart(),
                  namespace(element.getRef().getNamespaceURI())) : null;
         }
      }
      // Null when the declaration is not an AbstractSchemaElementImpl; isGlobal is then false, and
      // formOf falls back to the element's form or defaultForm.
      AbsItfSchema schema = schemaOf(declared);
      // The reference's QName is kept for the tag, so a ref across namespaces keeps the referenced
      // namespace.
      QName name = null != element.getRef() ? element.getRef() : declared.getQName();
      String uri = "";
      // Global elements and qualified locals take the name's own URI if non-empty, else the
      // schema's target namespace; an unqualified local keeps the empty URI and so lands in no
      // namespace.
      if (isGlobal(declared) || FormChoice.QUALIFIED == formOf(declared, schema, defaultForm))
      {
         uri = null != name.getNamespaceURI() && 0 < name.getNamespaceURI().length() ? name.getNamespaceURI()
               : null == schema ? "" : schema.getTargetNamespace();
      }
      Element xml = new Element(name.getLocalPart(), namespace(uri));

      Type type = (Type) declared.getType();
      if (null == type)
      {
         // A declaration without a resolved type is written empty, or dropped when undefined
         // elements are not kept.
         return keepUndefinedElements ? xml : null;
      }
      // Only non-built-in complex types are expanded; expand may add nothing when the type is
      // already in progress further out, leaving this element empty.
      if (type instanceof ComplexType && !isBuiltIn(type))
      {
         expand(xml, (ComplexType) type, defaultValueMap, schema, defaultForm, wildcardCounter, hasDefaultAttr,
               keepUndefinedElements);
      }
      else
      {
         xml.setText(valueOf(type, null, defaultValueMap));
      }
      // Applied to the original element so that its minOccurs, not the referenced global's,
      // decides the marking.
      return addMinOccursEqual0OrArrayElement(element, xml);
   }

   /**
    * Marks the sample of an optional element: a leaf's text becomes "??".
    */
   public Element addMinOccursEqual0OrArrayElement(AbsItfElement element, Element xmlElement) throws SchemaException
   {
      // Only a leaf with non-empty text is marked. For example, an optional string leaf with
      // default "x" becomes "??", while an element with children or with empty text stays
      // unchanged.
      if (0 == element.getMinOccurs() && xmlElement.getChildren().isEmpty() && 0 < xmlElement.getText().length())
      {
         xmlElement.setText(OPTIONAL);
      }
      return xmlElement;
   }

   /** Adds a complex type's content, unless the type is already being expanded further out. */
   private void expand(Element xml, ComplexType type, Map<Type, Object> defaultValueMap, AbsItfSchema schema,
         FormChoice defaultForm, int depth, boolean hasDefaultAttr, boolean keepUndefinedElements) throws SchemaException
   {
      // A type anywhere on the stack is not expanded again, so a type that contains itself appears
      // once with content and then as an empty element one level below.
      if (mExpanding.contains(type))
      {
         return;
      }
      // Pushed before and popped in finally, so the stack stays balanced even when a
      // SchemaException escapes; nested calls have already popped their own entries, which leaves
      // this type last.
      mExpanding.add(type);
      try
      {
         addContent(xml, type, defaultValueMap, schema, defaultForm, depth, hasDefaultAttr, keepUndefinedElements);
      }
      finally
      {
         mExpanding.remove(mExpanding.size() - 1);
      }
   }

   private void addContent(Element xml, ComplexType type, Map<Type, Object> defaultValueMap, AbsItfSchema schema,
         FormChoice defaultForm, int depth, boolean hasDefaultAttr, boolean keepUndefinedElements) throws SchemaException
   {
      // Complex content wins over simple content when a type reports both.
      Extension extension = null;
      if (type.hasComplexContent() && null != type.getComplexContent())
      {
         extension = type.getComplexContent().getExtension();
      }
      else if (type.hasSimpleContent() && null != type.getSimpleContent())
      {
         extension = type.getSimpleContent().getExtension();
      }

      // An extension writes its base's attributes and children before its own.
      Type base = null == extension ? null : extension.getBase();
      // The base is expanded into this same element, so its attributes and children precede the
      // extension's own. A built-in base, or a base already in progress, is skipped; under simple
      // content it then supplies only the text.
      if (base instanceof ComplexType && !isBuiltIn(base) && !mExpanding.contains(base))
      {
         expand(xml, (ComplexType) base, defaultValueMap, schema, defaultForm, depth, hasDefaultAttr,
               keepUndefinedElements);
      }
      else if (type.hasSimpleContent())
      {
         // With a null base, valueOf falls through to the string type's default.
         xml.setText(valueOf(base, null, defaultValueMap));
      }

      // Prohibited attributes are skipped; optional ones still appear, with "??" as their value.
      if (hasDefaultAttr && null != type.getAttributes())
      {
         for (Attribute attribute : type.getAttributes())
         {
            if (AbsItfAttribute.Use.PROHIBITED != attribute.getUse())
            {
               addAttribute(xml, attribute.getName(), AbsItfAttribute.Use.REQUIRED == attribute.getUse(),
                     valueOf(attribute.getType(), null, defaultValueMap), schema);
            }
         }
      }
      // The attributes of an extension are only in its parsed model.
      if (hasDefaultAttr && extension instanceof ExtensionImpl && ((ExtensionImpl) extension).getModel() instanceof ExtensionType)
      {
         // Here the use is read as a string and the type as a QName; entries that are not single
         // attributes, such as attribute groups, are passed over.
         for (Annotated declared : ((ExtensionImpl) extension).getModel().getAttributeOrAttributeGroup())
         {
            if (declared instanceof org.ow2.easywsdl.schema.org.w3._2001.xmlschema.Attribute)
            {
               org.ow2.easywsdl.schema.org.w3._2001.xmlschema.Attribute attribute =
                     (org.ow2.easywsdl.schema.org.w3._2001.xmlschema.Attribute) declared;
               if (!"prohibited".equals(attribute.getUse()))
               {
                  addAttribute(xml, attribute.getName(), "required".equals(attribute.getUse()),
                        valueOf(null, attribute.getType(), defaultValueMap), schema);
               }
            }
         }
      }

      // Only one group is used, checked in this order: the extension's sequence, then the type's
      // sequence, all and choice.
      boolean choice = false;
      AbsItfGroup<?> group = null;
      if (null != extension && null != extension.getSequence())
      {
         group = extension.getSequence();
      }
      else if (type.hasSequence())
      {
         group = type.getSequence();
      }
      else if (type.hasAll())
      {
         group = type.getAll();
      }
      else if (type.hasChoice())
      {
         group = type.getChoice();
         choice = true;
      }
      if (null != group && null != group.getElements())
      {
         for (AbsItfElement child : group.getElements())
         {
            // The depth grows by one per level, and the caller's defaultForm is passed on
            // unchanged.
            Element childXml = generateElement(child, defaultValueMap, defaultForm, depth + 1, hasDefaultAttr,
                  keepUndefinedElements);
            if (null != childXml)
            {
               // Every leaf alternative of a choice is marked optional, since an instance holds
               // only one; alternatives with children are kept as generated.
               if (choice && childXml.getChildren().isEmpty() && 0 < childXml.getText().length())
               {
                  childXml.setText(OPTIONAL);
               }
               xml.addContent(childXml);
            }
         }
      }
   }

   private void addAttribute(Element xml, String name, boolean required, String value, AbsItfSchema schema)
   {
      if (null == name)
      {
         return;
      }
      // Any attribute not declared required gets "??" in place of its default.
      value = required ? value : OPTIONAL;
      // With a qualified attributeFormDefault the attribute goes in the target namespace under a
      // generated prefix; otherwise it has no namespace.
      if (null != schema && FormChoice.QUALIFIED == schema.getAttributeFormDefault())
      {
         xml.setAttribute(name, value, prefixed(schema.getTargetNamespace()));
      }
      else
      {
         xml.setAttribute(name, value);
      }
   }

   /** The default value of a type, given as the type or by its name. */
   private String valueOf(Type type, QName name, Map<Type, Object> defaultValueMap)
   {
      // Looks up in three steps: the exact type as key, then an entry whose key has the same
      // QName, then the string type's entry. An anonymous simple type restricting a named base has
      // no QName, so its restriction base's name is used for the second step.
      Object value = null == type ? null : defaultValueMap.get(type);
      name = null == type ? name : type.getQName();
      if (null == value && null == name && type instanceof SimpleType && null != ((SimpleType) type).getRestriction())
      {
         name = ((SimpleType) type).getRestriction().getBase();
      }
      for (Map.Entry<Type, Object> entry : defaultValueMap.entrySet())
      {
         if (null == value && null != name && name.equals(entry.getKey().getQName()))
         {
            value = entry.getValue();
            break;
         }
      }
      if (null == value)
      {
         value = defaultValueMap.get(DefaultSchemaImpl.getInstance().getTypeString());
      }
      // String.valueOf gives "null" when even the string type has no entry.
      return String.valueOf(value);
   }

   private Namespace namespace(String uri)
   {
      // A null or empty URI means no namespace; any other URI gets a prefix.
      return null == uri || 0 == uri.length() ? Namespace.NO_NAMESPACE : prefixed(uri);
   }

   private Namespace prefixed(String uri)
   {
      Namespace ns = mNamespaces.get(uri);
      if (null == ns)
      {
         // Prefixes are numbered by the count of distinct URIs seen: the first URI gets ns1 and
         // the second ns2, and a repeated URI gets its earlier prefix back.
         ns = Namespace.getNamespace("ns" + (mNamespaces.size() + 1), uri);
         mNamespaces.put(uri, ns);
      }
      return ns;
   }

   private static boolean isBuiltIn(Type type)
   {
      // An anonymous type has no QName and is never built-in.
      return null != type.getQName() && XSD_NS.equals(type.getQName().getNamespaceURI());
   }

   private static AbsItfSchema schemaOf(AbsItfElement element)
   {
      // The schema is available only from the implementation class; any other element yields null.
      return element instanceof AbstractSchemaElementImpl ? ((AbstractSchemaElementImpl<?>) element).getSchema() : null;
   }

   private static boolean isGlobal(AbsItfElement element)
   {
      // Global means the element's parent is the schema itself.
      return element instanceof AbstractSchemaElementImpl
            && ((AbstractSchemaElementImpl<?>) element).getParent() instanceof AbsItfSchema;
   }

   private static FormChoice formOf(AbsItfElement element, AbsItfSchema schema, FormChoice defaultForm)
   {
      // The order is the element's own form, then the schema's elementFormDefault, then the
      // caller's defaultForm, which may be null.
      if (null != element.getForm())
      {
         return element.getForm();
      }
      if (null != schema && null != schema.getElementFormDefault())
      {
         return schema.getElementFormDefault();
      }
      return defaultForm;
   }

   /** Finds the global element that a reference names, in the schema of the reference or those it sees. */
   private static AbsItfElement findElement(AbsItfElement reference, QName ref)
   {
      AbsItfSchema schema = schemaOf(reference);
      if (null == schema)
      {
         return null;
      }
      // Looks in the reference's own schema first, then across all schemas, taking the first
      // match.
      AbsItfElement found = schema.getElement(ref);
      if (null == found)
      {
         List<?> all = schema.findElementsInAllSchema(ref);
         found = null == all || all.isEmpty() ? null : (AbsItfElement) all.get(0);
      }
      return found;
   }
}

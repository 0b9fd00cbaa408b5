/*
 * Declares an abstract generator that turns schema element declarations into XML text or JDOM
 * elements. It also offers a static factory for the implementation and a helper that builds a
 * default-value map keyed by schema type. Callers get an instance through newInstance, then pass
 * either a single default value or a map from types to values.
 */
package org.ow2.easywsdl.tooling.xsd2xml;

import java.util.HashMap;
import java.util.Map;

import org.jdom2.Element;
import org.ow2.easywsdl.schema.DefaultSchemaImpl;
import org.ow2.easywsdl.schema.api.SchemaException;
import org.ow2.easywsdl.schema.api.Type;
import org.ow2.easywsdl.schema.api.absItf.AbsItfElement;
import org.ow2.easywsdl.schema.org.w3._2001.xmlschema.FormChoice;

public abstract class XSD2XML
{

   public static XSD2XML newInstance()
   {
      // Each call creates a fresh instance, so no generator is cached or shared between callers.
      return new XSD2XMLImpl();
   }

   public abstract String printXml(AbsItfElement element, Object defaultValue) throws SchemaException;

   public abstract String printXml(AbsItfElement element, Map<Type, Object> defaultValueMap, boolean hasDefaultAttr,
         boolean keepUndefinedElements) throws SchemaException;

   public abstract Element generateElement(AbsItfElement element, Object defaultValue) throws SchemaException;

   public abstract Element generateElement(AbsItfElement element, Map<Type, Object> defaultValueMap, FormChoice defaultForm, int wildcardCounter, boolean hasDefaultAttr, boolean keepUndefinedElements) throws SchemaException;

   public abstract Element addMinOccursEqual0OrArrayElement(AbsItfElement element, Element xmlElement) throws SchemaException;

   
   public static Map<Type, Object> createDefaultMap(Object defaultValue) {
      Map<Type, Object> result = new HashMap<Type, Object>();

      // Every type listed by the shared default schema gets the same value. A null defaultValue is
      // stored as is, because HashMap accepts null values, and each call returns a new mutable
      // map.
      for (Type type : DefaultSchemaImpl.getInstance().getTypes())
      {
         result.put(type, defaultValue);
      }

      return result;
   }
         
}

/*
 * Converts REST request bodies into ServiceEntityParameter trees, and encodes entities back into
 * XML or JSON text. On input, SAX parsing of XML and a rewrite of JSON both produce the same
 * ObjectNode shape. Both then feed processNodeRec, which finds the entity definition, converts
 * string values by attribute type and recurses into referenced nodes through handleRefs. On
 * output, encodeEntity writes a header, each attribute or reference, and a footer into one shared
 * StringBuffer, and encodeReference calls encodeEntity again for each referred instance. Name
 * mappings pair schema names (keys) with external names (values), and encoding mappings decide how
 * empty values are written.
 */
package com.quarevan.shared.domain.operation;

import com.quarevan.shared.data.ServiceEntityParameter;
import com.quarevan.shared.domain.configuration.ConfigurationModelUtils;
import com.quarevan.shared.domain.configuration.elements.DomainFactory;
import com.quarevan.shared.domain.configuration.elements.EntityAttribute;
import com.quarevan.shared.domain.configuration.elements.EntityAttributeType;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.elements.IEntityDefinition;
import com.quarevan.shared.domain.configuration.elements.IServiceDefinition;
import com.quarevan.shared.domain.configuration.misc.BaseTypeConverter;
import com.quarevan.shared.utils.TypeUtils;
import com.quarevan.shared.utils.Utils;
import com.quarevan.shared.xml.ParserUtils;
import com.quarevan.shared.xml.XMLImportParser;

import java.io.StringReader;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;
import org.openadaptor.util.base64.Base64;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Helper class with utility functions used for parsing/mapping data 
 * for REST services operations.
 */
public class RESTUtils {
    /**
     * Separates array elements inside one plain-text value: toXMLNodeRec joins JSON primitive
     * arrays with it and encodeAttribute splits on it, so JSON [1,2,3] is stored as "1^2^3".
     */
    public static final String ARRAY_DELIMITER = "^";
    /**
     * Separates the entries of a plain-text value that encodeAttribute writes as a JSON object; it
     * is only checked when the value was not split as an array.
     */
    public static final String HASHTABLE_DELIMITER = "|";
    /**
     * Splits each hashtable entry into key and value at its first occurrence, so "a~b|c~d" is
     * written as the JSON object {"a" : "b", "c" : "d"}.
     */
    public static final String KEY_VALUE_DELIMITER = "~";
    
    
    /**
     * Converts external XML to business objects
     * 
     * @param xmlStr XML data received by the service
     * @param nameMapping name mapping
     * @param dv Schema
     * @return Array of objects of type ServiceEntityParameter
     * 
     * @throws Exception
     */
    public static ServiceEntityParameter[] mapXML(String xmlStr, Hashtable nameMapping, IDomainVersion dv) throws Exception {
        String xml = Utils.replaceString(xmlStr, "\r\n", "");
        SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
        StringReader reader = null;
        // XMLImportParser is the SAX content handler; once parse returns, its root may be a single
        // ObjectNode or a Vector of them, and mapXML2 accepts either.
        XMLImportParser parser = new XMLImportParser();
        try {
            // do not resolve external entities or DTDs
            saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            // This feature name is specific to Apache parsers; if the factory does not recognise
            // it, setFeature throws, and mapXML fails before any parsing starts.
            saxParserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            SAXParser saxParser = saxParserFactory.newSAXParser();
            XMLReader xmlReader = saxParser.getXMLReader();
            xmlReader.setContentHandler(parser);
            
            reader = new StringReader(xml);
            // Parsing is synchronous, so the handler's node tree is complete when this call
            // returns.
            xmlReader.parse(new InputSource(reader));

            return mapXML2(parser.getRoot(), nameMapping, dv);
        }
        finally {
            // The reader is closed on both the success path and the exception path; close errors
            // are swallowed so they cannot replace the parse result or the original exception.
            if (reader != null) {
                try {
                    reader.close();
                }
                catch (Exception e) {
                }
            }
        }
    }

    
    
    /**
     * Converts external JSON to business objects
     * 
     * @param json JSON data received by the service
     * @param objName name of the business object
     * @param nameMapping name mapping
     * @param dv Schema
     * @return Array of objects of type ServiceEntityParameter
     * 
     * @throws Exception
     */
    
    public static ServiceEntityParameter[] mapJSON(String json, String objName, Hashtable nameMapping, IDomainVersion dv) throws Exception {
        ServiceEntityParameter[] results = null;
        JSONParser parser=new JSONParser();
        // The parser may return a JSONArray, a JSONObject or a bare primitive; only the first two
        // are accepted, and a primitive falls through to the final exception.
        Object o = parser.parse(json);

        // Each array element is mapped on its own and results keep the input order; a single
        // non-object element or unknown object aborts the whole request rather than being skipped.
        if (o instanceof JSONArray) {
            JSONArray a = (JSONArray)o;
            int sz = a.size();
            results = new ServiceEntityParameter[sz];
            for (int i = 0; i < sz; i++) {
                o = a.get(i);
                if (!(o instanceof JSONObject))
                    throw new Exception("REST: Invalid JSON object in request body");
                // The caller's objName supplies the entity type for every element; toXMLNodeRec
                // returns null when that name is null or has no definition.
                XMLImportParser.ObjectNode node = toXMLNodeRec((JSONObject)o, objName, nameMapping, dv);
                if (node == null)
                    throw new Exception("Object " + objName + " was not found");
                // processNodeRec resolves node.m_objectName again through the name mapping and
                // returns null if no definition matches.
                ServiceEntityParameter sep = processNodeRec(node, nameMapping, dv);
                if (sep == null)
                    throw new Exception("Object " + node.m_objectName + " was not found");
                results[i] = sep;
            }
            return results;
        }
        else if (o instanceof JSONObject) {
            XMLImportParser.ObjectNode node = toXMLNodeRec((JSONObject)o, objName, nameMapping, dv);
            if (node == null)
                throw new Exception("Object " + objName + " was not found");
            ServiceEntityParameter sep = processNodeRec(node, nameMapping, dv);
            if (sep == null)
                throw new Exception("Object " + node.m_objectName + " was not found");
            results = new ServiceEntityParameter[] { sep };
            return results;
       }
       else throw new Exception("REST: Invalid JSON object in request body");
    }
    
    /**
     * Converts a business object to its encoded REST form (XML or JSON).
     * 
     * @param entity entity to encode
     * @param encodingType type of response (JSON or XML)
     * @param nameMapping name mapping
     * @param encodeMapping encoding mapping
     * @param defaultUndefinedOption default encoding for special cases (null or default value)
     * @param dv Schema
     * @param callback to use for reference encoding
     * @return encoded entity
     * 
     * @throws Exception
     */
    public static String encodeEntity(IEntity entity, int encodingType, Hashtable nameMapping, Hashtable encodeMapping, IServiceDefinition.RESTEncodingOption defaultUndefinedOption, IDomainVersion dv, IRESTEncodingCallback callback) throws Exception {
        /**
         * Retrieve the entity definition for this class
         * walk over all attribute, get their values and coerce them to the strings
         * At the end return the encoded document.
         */
        StringBuffer b = new StringBuffer();
        // Passing null as the excluded-attribute set means every reference attribute of the
        // top-level entity is considered for encoding.
        encodeEntity(entity, encodingType, null, nameMapping, encodeMapping, defaultUndefinedOption, b, dv, callback);

        return b.toString();
    }

    /**
     * Converts parsed XML nodes to business objects
     * 
     * @param root root of the parsed XML data
     * @param nameMapping name mapping
     * @param dv Schema
     * @return Array of objects of type ServiceEntityParameter
     * 
     * @throws Exception
     */
    private static ServiceEntityParameter[] mapXML2(Object root, Hashtable nameMapping, IDomainVersion dv) throws Exception {
        Vector nodesToProcess = null;
        if (root instanceof Vector)
            nodesToProcess = (Vector)root;
        else if (root instanceof XMLImportParser.ObjectNode) {
            XMLImportParser.ObjectNode rootNode = (XMLImportParser.ObjectNode)root;
            // A root with exactly one attribute whose value is a Vector is treated as a wrapper,
            // and that Vector's nodes become the records to map.
            if (rootNode.m_attributes.size() == 1) {
                Object child = rootNode.m_attributes.get(rootNode.m_attributes.keySet().iterator().next());
                if (child instanceof Vector)
                    nodesToProcess = (Vector)child;
            }
            // In every other case the root node itself is the single record.
            if (nodesToProcess == null) {
                nodesToProcess = new Vector(1);
                nodesToProcess.add(rootNode);
            }
        }

        int sz = nodesToProcess.size();
        
        Vector v = new Vector();

        for (int i = 0; i < sz; i++) {
            XMLImportParser.ObjectNode node = (XMLImportParser.ObjectNode)nodesToProcess.get(i);
            // Nodes whose names match no entity give null and are dropped, so the result can be
            // shorter than the input or empty; unlike mapJSON, nothing is thrown for them.
            ServiceEntityParameter sep = processNodeRec(node, nameMapping, dv);
            if (sep != null)
                v.add(sep);
        }
        
        sz = v.size();
        ServiceEntityParameter[] results = new ServiceEntityParameter[sz];
        for (int i = 0; i < sz; i++)
            results[i] = (ServiceEntityParameter)v.get(i);
        
        return results;
    }
    
    /**
     * getAwareName may return one schema name or several candidates; findObject takes the first
     * candidate that has a definition.
     */
    private static ServiceEntityParameter processNodeRec(XMLImportParser.ObjectNode node, Hashtable nameMapping, IDomainVersion dv) throws Exception {
        IEntityDefinition def = findObject(getAwareName(node.m_objectName, nameMapping), dv);
        if (def == null) {
            // An unknown object name is logged and the node is skipped, so the caller decides
            // whether that is an error.
            System.out.println("REST: Object corresponding to " + node.m_objectName + " was not found in the business space version. Ignoring the node");
            return null;
        }
        return processNodeRec(node, def, nameMapping, dv);
    }
    
    /**
     * Builds a blank entity of def and fills it from node.m_attributes, whose values are a String
     * (scalar), an ObjectNode (one nested node or a holder) or a Vector (repeated nodes); nested
     * nodes become ReferenceValue entries instead of attribute values.
     */
    private static ServiceEntityParameter processNodeRec(XMLImportParser.ObjectNode node, IEntityDefinition def, Hashtable nameMapping, IDomainVersion dv) throws Exception {
        // create the entity of the type corresponding to the root node
        IEntity entity = DomainFactory.createBlankInstance(def);
        ((EntityImpl)entity).setName(def.getName());
        Collection attrs = def.getAttributes();

        // handleRefs appends one ReferenceValue here for each reference attribute that produced at
        // least one child.
        Vector refValues = new Vector();

        Iterator iter = node.m_attributes.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry)iter.next();
            String key = (String)entry.getKey();
            // Keys that match no attribute of def, even after name mapping, are silently ignored.
            EntityAttribute ea = findAttribute(getAwareName(key, nameMapping), attrs);
            if (ea == null)
                continue;
            
            Object value = entry.getValue();
            
            if (value instanceof String) {
                // Document and picture values use the "fileName#base64" form that convertBinary
                // parses.
                if (EntityAttributeType.isDocumentOrPictureType(ea.getType()))
                    convertBinary((String)value, ea, entity);
                else {
                    // Other strings are converted using the attribute's type name and format, so a
                    // bad number or date surfaces as an exception from TypeUtils.
                    Object data = TypeUtils.convert((String)value, ea.getType().getName(), ea.getFormat());
                    entity.setAttributeValue(ea.getName(), data);
                }
            }
            else if (value instanceof XMLImportParser.ObjectNode) {
                // this would be a reference holder
                XMLImportParser.ObjectNode refNode = (XMLImportParser.ObjectNode)value;
                // A node with exactly one attribute holding a node or a Vector is taken as a
                // wrapper around the referenced object(s). A single inner node keeps the
                // attribute's own array flag, while an inner Vector is always treated as multiple
                // references. A single attribute holding a String is not a wrapper.
                boolean isRefAttrHolder = false;
                if (refNode.m_attributes.size() == 1) {
                    Object o = refNode.m_attributes.get(refNode.m_attributes.keySet().iterator().next());
                    if (o instanceof XMLImportParser.ObjectNode) {
                        isRefAttrHolder = true;
                        Vector v = new Vector(1);
                        v.add(o);
                        handleRefs(v, def, ea.isArray(), ea, refValues, nameMapping, dv);
                    }
                    else if (o instanceof Vector) {
                        isRefAttrHolder = true;
                        handleRefs((Vector)o, def, true, ea, refValues, nameMapping, dv);
                    }
                }
                // When it is not a wrapper, refNode itself is the referenced object.
                if (!isRefAttrHolder) {
                    Vector v = new Vector(1);
                    v.add(refNode);
                    handleRefs(v, def, false, ea, refValues, nameMapping, dv);
                }
            }
            else if (value instanceof Vector) {
                // A bare Vector of nodes directly under the attribute is a multi-valued reference.
                handleRefs((Vector)value, def, true, ea, refValues, nameMapping, dv);
            }
        }
        
        // rv stays null rather than an empty array when no references were found.
        ServiceEntityParameter.ReferenceValue[] rv = null;
        int sz = refValues.size();
        if (sz > 0) {
            rv = new ServiceEntityParameter.ReferenceValue[sz];
            for (int i = 0; i < sz; i++)
                rv[i] = (ServiceEntityParameter.ReferenceValue)refValues.get(i);
        }
        
        return new ServiceEntityParameter(entity, rv);
    }
    
    
    private static void handleRefs(Vector objNodes, IEntityDefinition parentDef, boolean isMultiRef, 
                                   EntityAttribute refAttr, Vector refValues, Hashtable nameMapping, IDomainVersion dv) throws Exception {
        Vector subRefs = new Vector();
        
        int sz = objNodes.size();
        for (int i = 0; i < sz; i++) {
            XMLImportParser.ObjectNode refNode = (XMLImportParser.ObjectNode)objNodes.get(i);
            // Each node is built with the definition named by refAttr's referred name, not by the
            // node's own name, so child element names do not affect the type.
            IEntityDefinition def = dv.getEntityDefinition(refAttr.getReferredName());
            // If the referred definition does not exist, the nodes are skipped without any
            // message.
            if (def != null) {
                ServiceEntityParameter child = processNodeRec(refNode, def, nameMapping, dv);
                if (child != null)
                    subRefs.add(child);
            }
        }
        
        sz = subRefs.size();
        // A ReferenceValue is added only when at least one child was built, and it is keyed by the
        // schema attribute name.
        if (sz > 0) {
            ServiceEntityParameter[] p = new ServiceEntityParameter[sz];
            for (int i = 0; i < sz; i++)
                p[i] = (ServiceEntityParameter)subRefs.get(i);
            refValues.add(new ServiceEntityParameter.ReferenceValue(refAttr.getName(), p));
        }
    }
    
    
    /**
     * Converts json data to XMLImportParser.ObjectNode
     * 
     * @param jObj JSON object
     * @param objName object name
     * @param nameMapping name mapping
     * @param dv domain version
     * @return ObjectNode
     * 
     * @throws Exception
     */
    private static XMLImportParser.ObjectNode toXMLNodeRec(JSONObject jObj, String objName, Hashtable nameMapping, IDomainVersion dv) throws Exception {
        // A null name yields null, which mapJSON reports as not found and nested callers simply
        // skip.
        if (objName == null)
            return null;
            
        // The object name is looked up directly, not through the name mapping, unlike the
        // attribute keys below.
        IEntityDefinition def = dv.getEntityDefinition(objName);
        if (def == null) {
            System.out.println("Business object " + objName + " was not found. Ignoring the node");
            return null;
        }
        
        Collection attrs = def.getAttributes();
        
        // The node carries the schema name, and processNodeRec later passes it through
        // getAwareName again.
        XMLImportParser.ObjectNode node = new XMLImportParser.ObjectNode(objName);

        Iterator iter = jObj.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry)iter.next();
            String jsonName = (String)entry.getKey();
            Object value = entry.getValue();
            // A nested JSON object is stored under the schema attribute name and built as the
            // referred entity; keys that match no attribute are dropped.
            if (value instanceof JSONObject) {
                // should be subnode
                EntityAttribute refAttr = findAttribute(getAwareName(jsonName, nameMapping), attrs);
                if (refAttr != null) {
                    XMLImportParser.ObjectNode refNode = toXMLNodeRec((JSONObject)value, refAttr.getReferredName(), nameMapping, dv);
                    if (refNode != null)
                        node.m_attributes.put(refAttr.getName(), refNode);
                }
            }
            else if (value instanceof JSONArray) {
                // The first element fixes the array's kind, and any later element of the other
                // kind throws; for example ["a", 2, true] becomes the string "a^2^true".
                JSONArray a = (JSONArray)value;
                String arrayStr = null;
                Vector arrayNodes = null;
                int sz = a.size();
                for (int i = 0; i < sz; i++) {
                    Object o = a.get(i);
                
                    if (o instanceof JSONArray)
                        throw new Exception("JSON Arrays inside other JSON arrays are not supported");

                    if (i == 0) {
                        if (o instanceof JSONObject)
                            arrayNodes = new Vector(sz);
                        else
                            arrayStr = "";
                    }
                    
                    if (o instanceof JSONObject) {
                        if (arrayStr != null)
                            throw new Exception("JSON arrays must have elements of the same type");
                        // Each object element becomes a node of the referred entity; the Vector is
                        // stored under the JSON key, and processNodeRec treats it as a
                        // multi-valued reference.
                        EntityAttribute refAttr = findAttribute(getAwareName(jsonName, nameMapping), attrs);
                        if (refAttr != null) {
                            XMLImportParser.ObjectNode refNode = toXMLNodeRec((JSONObject)o, refAttr.getReferredName(), nameMapping, dv);
                            if (refNode != null)
                                arrayNodes.add(refNode);
                        }
                    }
                    else {
                        if (arrayNodes != null)
                            throw new Exception("JSON arrays must have elements of the same type");
                        // The delimiter goes before every element after the first, so there is
                        // none at the ends.
                        if (i > 0)
                            arrayStr += ARRAY_DELIMITER;
                        // String.valueOf writes a JSON null element as the text "null".
                        arrayStr += String.valueOf(o);
                    }
                }
            
                // An empty array sets neither variable, so nothing is stored for that key.
                if (arrayStr != null)
                    node.m_attributes.put(jsonName, arrayStr);
                else if (arrayNodes != null)
                    node.m_attributes.put(jsonName, arrayNodes);
            }
            else if (value != null)
                node.m_attributes.put(jsonName, value.toString());
        }

        return node;
    }

    
    /**
     * Expects "fileName#base64" and splits at the first '#', so the file name cannot contain '#';
     * for example "a.pdf#<base64>" sets DOCTYPE to "a.pdf" and DOCDATA to the decoded bytes.
     */
    private static void convertBinary(String value, EntityAttribute ea, IEntity entity) {
        int idx = value.indexOf("#");
        // Without a '#' the value is logged and the attribute is left unset.
        if (idx < 0) {
            System.out.println("Invalid format of binary representation for attribute " + ea.getName());
            return;
        }
        String fileName = value.substring(0, idx);
        try {
            byte[] data = Base64.decode(value.substring(idx+1));
            if (data != null) {
                // The binary value is kept in two sub-attributes named after the attribute, and
                // encodeAttribute reads the DOCTYPE part back when encoding.
                entity.setAttributeValue(ea.getName() + "." + "DOCTYPE", fileName);
                entity.setAttributeValue(ea.getName() + "." + "DOCDATA", data);
            }
        }
        catch (Exception e) {
            System.out.println("Invalid format of binary representation of data for attribute " + ea.getName());
            e.printStackTrace();
        }
    }


    
    
    /**
     * Reverse lookup that returns the schema names whose external name equals externalName: a
     * String for zero or one match, or a Vector for several. For example, with
     * {"customerName"->"name", "productName"->"name"}, "name" returns both keys and "id" returns
     * "id".
     */
    public static Object getAwareName(String externalName, Hashtable nameMapping) {
        if (nameMapping == null)
            return externalName;

        Vector matches = new Vector();
        
        Iterator iter = nameMapping.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry)iter.next();
            String value = (String)entry.getValue();
            // Every entry is scanned. The Vector follows Hashtable iteration order, so with
            // several matches, which candidate findObject or findAttribute returns first depends
            // on that order.
            if (value != null && value.equals(externalName))
                matches.add(entry.getKey());
        }
        
        int sz = matches.size();
        if (sz == 0)
            return externalName;
        else
            if (sz == 1)
                return (String)matches.firstElement();
            else
                return matches;
    }
    
    
    /**
     * Accepts either result form of getAwareName; null or any other type gives null.
     */
    public static IEntityDefinition findObject(Object objName, IDomainVersion dv) {
        if (objName instanceof String)
            return dv.getEntityDefinition((String)objName);
        else
            if (objName instanceof Vector) {
                Vector matches = (Vector)objName;

                Iterator iter = matches.iterator();
                while (iter.hasNext()) {
                    String on = (String)iter.next();
                    IEntityDefinition def = dv.getEntityDefinition(on);
                    if (def != null)
                        return def;
                }
            }
        
        return null;
    }

    
    /**
     * Mirrors findObject for attributes: the first candidate name present in attrs wins.
     */
    public static EntityAttribute findAttribute(Object attrName, Collection attrs) {
        if (attrName instanceof String)
            return (EntityAttribute)ConfigurationModelUtils.findElementByName(attrs, (String)attrName);
        else
            if (attrName instanceof Vector) {
                Vector matches = (Vector)attrName;
                Iterator iter = matches.iterator();

                while (iter.hasNext()) {
                    String an = (String)iter.next();
                    EntityAttribute ea = (EntityAttribute)ConfigurationModelUtils.findElementByName(attrs, an);
                    if (ea != null)
                        return ea;
                }
            }
        return null;
    }
    
    /**
     * Converts the business object to the encoded REST form.
     * 
     * @param entity entity to encode
     * @param responseType type of response (JSON or XML)
     * @param matchingAttrsInParent fields to exclude from the encoding
     * @param nameMapping name mapping
     * @param encodeMapping encoding mapping
     * @param defaultUndefinedOption default encoding for special cases (null or default value)
     * @param b buffer to store the result
     * @param dv domain version
     * @param callback to use for reference encoding
     * 
     * @throws Exception if any
     */
    
    
    private static void encodeEntity(IEntity entity, int responseType, HashSet matchingAttrsInParent, 
                                     Hashtable nameMapping, Hashtable encodeMapping, IServiceDefinition.RESTEncodingOption defaultUndefinedOption,
                                     StringBuffer b, IDomainVersion dv, IRESTEncodingCallback callback) throws Exception {
        
        // The header is appended before the definition lookup, so a missing definition throws
        // after b already holds this entity's opening text.
        encodeEntityHeader(entity, responseType, b);
 
        //Retrieve the entity definition for this class
        String entityName = entity.getName();
        IEntityDefinition def = dv.getEntityDefinition(entityName);
        if (def == null)
            throw new Exception("Business object " + entity.getName() + " was not found"); 
 
        // walk over all attribute, get their values and coerce them to the strings
        Collection attrs = def.getAttributes();
        
        // Counts the attributes actually written; it is passed as attrCount so the JSON writers
        // add a comma only before the second and later members.
        int nmbEncoded = 0;
        
        Iterator iter = attrs.iterator();
        while (iter.hasNext()) {
            EntityAttribute ea = (EntityAttribute)iter.next();
            
            boolean encoded = false;
            
            if (ea.isReference()) {
                // Reference attributes named in the set passed down by encodeReference are skipped
                // for this nested entity.
                if (matchingAttrsInParent == null || !matchingAttrsInParent.contains(ea.getName())) {
                    encoded = encodeReference(entity, ea, responseType, nmbEncoded, 
                                              nameMapping, encodeMapping, defaultUndefinedOption, b, dv, callback);
                }
            }
            else
                encoded = encodeAttribute(entity, ea, responseType, nmbEncoded, 
                                          nameMapping, encodeMapping, defaultUndefinedOption, b, callback);
                
            if (encoded)
                nmbEncoded++;
        }
        
        encodeEntityFooter(entity, responseType, b);
    }
    
    /**
     * The XML element uses the entity's schema name, not the mapped external name; any response
     * type other than RESPONSE_XML is written as JSON.
     */
    private static void encodeEntityHeader(IEntity entity, int responseType, StringBuffer b) {
        if (responseType == IServiceDefinition.RESTProperties.RESPONSE_XML) {
            //encode the start of the tag
            b.append("<");
            b.append(entity.getName());
            b.append("> \r\n");
        }
        else {
            //encode the start of the object
            b.append("{\r\n");
        }
    }
    
    private static void encodeEntityFooter(IEntity entity, int responseType, StringBuffer b) {
        if (responseType == IServiceDefinition.RESTProperties.RESPONSE_XML) {
            //encode the end of the tag
            b.append("</");
            b.append(entity.getName());
            b.append("> \r\n");
        }
        else {
            //encode the end of the object
            b.append("}\r\n");
        }
    }
    
    /**
     * Returns true when something was written; the caller's count then advances.
     */
    private static boolean encodeAttribute(IEntity entity, EntityAttribute ea, int responseType, int attrCount,
                                           Hashtable nameMapping, Hashtable encodingMapping, 
                                           IServiceDefinition.RESTEncodingOption defaultUndefinedOption, StringBuffer b, IRESTEncodingCallback callback) throws Exception {
        String attrName = ea.getName();
        String typeName = BaseTypeConverter.getName(ea);

        String strValue = null;
        
        // Binary types are written as "fileName#base64", the same form convertBinary reads. The
        // bytes come from the callback rather than the entity, and encoding options do not apply.
        if (typeName.equals("Picture") || typeName.equals("Document")) {
            // get its .docType and .data
            String fileName = (String)entity.getAttributeValue(attrName + "." + "DOCTYPE");
            byte[] data = callback.getBinaryData(entity.getName(), entity.getId(), attrName);
            // With no data, strValue stays null and the attribute is omitted.
            if (data != null)
                strValue = fileName + "#" + Base64.encode(data);
        }
        else {
            Object value = entity.getAttributeValue(attrName);
            // A null value becomes "" so the empty-value rules in getAttributeValue decide whether
            // and how it appears.
            strValue = (value == null) ? "" : (String)TypeUtils.convertValue(value, String.class, ea.getFormat());
            strValue = getAttributeValue(attrName, strValue, encodingMapping, defaultUndefinedOption);
        }
        
        if (strValue == null)
            return false;

        // indexOf > 0 means a leading '^' does not trigger splitting. For example "1^2^x" in JSON
        // becomes "name": [1, 2, "x"], and in XML becomes three name elements. StringTokenizer
        // skips empty tokens, so "a^^b" has two members.
        if (typeName.equals("Plain Text") && strValue.indexOf(ARRAY_DELIMITER) > 0) {
            encodeArrayStart(attrName, responseType, attrCount, nameMapping, b);
            StringTokenizer t = new StringTokenizer(strValue, ARRAY_DELIMITER, false);
            int i = 0;
            while (t.hasMoreTokens()) {
                String token = t.nextToken();
                encodePrimitiveArrayMember(token, ea, responseType, i++, nameMapping, b);
            }
            encodeArrayEnd(responseType, b);
            return true;
        }
        else
            if (typeName.equals("Plain Text") && strValue.indexOf(HASHTABLE_DELIMITER) > 0) {
                encodeHashtableStart(attrName, responseType, attrCount, nameMapping, b);
                StringTokenizer t = new StringTokenizer(strValue, HASHTABLE_DELIMITER, false);
                int i = 0;
                while (t.hasMoreTokens()) {
                    String token = t.nextToken();
                    if (token.indexOf(KEY_VALUE_DELIMITER) > 0)
                        encodeKeyValuePair(token, ea, responseType, i++, nameMapping, b);
                }
                encodeHashtableEnd(responseType, b);
                return true;
            }
            else {
                encodeStringValue(strValue, ea, responseType, attrCount, nameMapping, b);
                return true;
            }
        
        
    }
    
    
    /**
     * Resolves the final text for a value. A non-empty value with no per-attribute option is
     * returned unchanged. An empty one uses defaultUndefinedOption, or ENCODING_IGNORE if that is
     * null. A per-attribute option in encodingMapping overrides both, even for non-empty values.
     */
    private static String getAttributeValue(String attrName, String strValue, Hashtable encodingMapping, IServiceDefinition.RESTEncodingOption defaultUndefinedOption) {
        IServiceDefinition.RESTEncodingOption option = null;
        
        // Whitespace-only values count as empty here.
        if (strValue == null || strValue.trim().length() == 0) {
            option = defaultUndefinedOption;
            if (option == null) {
                option = new IServiceDefinition.RESTEncodingOption();
                option.m_option = IServiceDefinition.RESTProperties.ENCODING_IGNORE;
            }
        }
        
        // Check if there is particular mapping for this option by attribute name
        if (encodingMapping != null) {
            // Options are keyed by the schema attribute name, not the external name.
            IServiceDefinition.RESTEncodingOption o = (IServiceDefinition.RESTEncodingOption)encodingMapping.get(attrName);
            if (o != null)
                option = o;
        }
        
        if (option == null)
            return strValue;
            
        // option 0 omits the attribute, option 1 encodes an empty value
        if (option.m_option == IServiceDefinition.RESTProperties.ENCODING_IGNORE)
            return null;
            
        // Any other option replaces the value with m_str, so an option with m_str "N/A" turns
        // "hello" into "N/A"; a null m_str makes the caller omit the attribute.
        return (option.m_option == IServiceDefinition.RESTProperties.ENCODING_EMPTY) ? "" : option.m_str;
    }
    
    /**
     * Writes one name/value member under the mapped external name; XML text is escaped with
     * ParserUtils.toXMLString.
     */
    private static void encodeStringValue(String strValue, EntityAttribute ea, int responseType, int attrCount, Hashtable nameMapping, StringBuffer b) {
        String externalName = getExternalName(ea.getName(), nameMapping);
        if (responseType == IServiceDefinition.RESTProperties.RESPONSE_XML) {
            b.append("<");
            b.append(externalName);
            b.append(">");
            b.append(ParserUtils.toXMLString(strValue));
            b.append("</");
            b.append(externalName);
            b.append("> \r\n");
        }
        else {
            // attrCount comes from the caller, so the comma goes before every member except the
            // first.
            if (attrCount > 0)
                b.append(", \r\n");
            b.append("\"");
            b.append(externalName);
            b.append("\"");
            b.append(": ");
            String typeName = BaseTypeConverter.getName(ea);
            // Number values that match JSON number syntax are written bare, so "42" becomes 42,
            // while "1,5" stays a quoted string.
            if (typeName.equals("Number") && isJSONLiteral(strValue))
                b.append(strValue);
            else
                if (strValue.equals("null"))
                    b.append("null");
                else {
                    b.append("\"");
                    b.append(JSONValue.escape(strValue));
                    b.append("\"");
                }
        }
    }

    /**
     * Writes nothing for XML, where array members become repeated elements instead.
     */
    public static void encodeArrayStart(String attrName, int responseType, int attrCount, Hashtable nameMapping, StringBuffer b) {
        if (responseType == IServiceDefinition.RESTProperties.RESPONSE_JSON) {
            if (attrCount > 0)
                b.append(", \r\n");
            b.append("\"");
            b.append(getExternalName(attrName, nameMapping));
            b.append("\"");
            b.append(":");
            b.append(" [");
        }
    }

    public static void encodeHashtableStart(String attrName, int responseType, int attrCount, Hashtable nameMapping, StringBuffer b) {
        if (responseType == IServiceDefinition.RESTProperties.RESPONSE_JSON) {
            if (attrCount > 0)
                b.append(", \r\n");
            b.append("\"");
            b.append(getExternalName(attrName, nameMapping));
            b.append("\"");
            b.append(":");
            b.append(" {");
        }
    }

    public static void encodeArrayEnd(int responseType, StringBuffer b) {
        if (responseType == IServiceDefinition.RESTProperties.RESPONSE_JSON)
            b.append("]");
    }

    public static void encodeHashtableEnd(int responseType, StringBuffer b) {
        if (responseType == IServiceDefinition.RESTProperties.RESPONSE_JSON)
            b.append("}");
    }

    /**
     * Writes a comma between JSON array items; XML needs no separator.
     */
    public static void encodeArrayDelimiter(int responseType, StringBuffer b) {
        if (responseType == IServiceDefinition.RESTProperties.RESPONSE_JSON)
            b.append(",");
    }

    /**
     * In XML each member becomes a full element through encodeStringValue; attrCount is the member
     * index. In JSON, literal detection ignores the attribute type, so "true" in a text array
     * becomes a boolean.
     */
    private static void encodePrimitiveArrayMember(String strValue, EntityAttribute ea, int responseType, int attrCount, Hashtable nameMapping, StringBuffer b) {
        if (responseType == IServiceDefinition.RESTProperties.RESPONSE_XML)
            encodeStringValue(strValue, ea, responseType, attrCount, nameMapping, b);
        else {
            if (attrCount > 0)
                b.append(", \r\n");
            if (isJSONLiteral(strValue))
                b.append(strValue);
            else {
                b.append("\"");
                b.append(JSONValue.escape(strValue));
                b.append("\"");
            }
        }
        
    }

    /**
     * The pattern follows JSON number grammar, with no leading zeros, an optional fraction and an
     * optional exponent: "-0.5e3" matches, while "007", "+1" and ".5" do not.
     */
    private static boolean isJSONLiteral(String value) {
        return value.equals("true") || value.equals("false") || value.equals("null")
            || value.matches("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?");
    }

    /**
     * Splits at the first '~', so "a~b~c" gives key "a" and value "b~c"; values are always quoted.
     * XML output gets nothing.
     */
    private static void encodeKeyValuePair(String keyAndValue, EntityAttribute ea, int responseType, int attrCount, Hashtable nameMapping, StringBuffer b) {
        if (responseType == IServiceDefinition.RESTProperties.RESPONSE_JSON) {
            int idx = keyAndValue.indexOf(KEY_VALUE_DELIMITER);
            if (idx <= 0)
                return;
            if (attrCount > 0)
                b.append(", \r\n");
            b.append("\"");
            b.append(JSONValue.escape(keyAndValue.substring(0, idx)));
            b.append("\" : \"");
            b.append(JSONValue.escape(keyAndValue.substring(idx + 1)));
            b.append("\"");
        }
    }
    
    
    /**
     * Referred instances come from the callback, and each one is encoded as a nested entity by
     * recursion into encodeEntity.
     */
    private static boolean encodeReference(IEntity parent, EntityAttribute refAttr, int responseType, int attrCount,
                                           Hashtable nameMapping, Hashtable encodingMapping, 
                                           IServiceDefinition.RESTEncodingOption defaultUndefinedOption,
                                           StringBuffer b, IDomainVersion dv, IRESTEncodingCallback callback) throws Exception {
        // single value or VArray
        String refAttrName = refAttr.getName();
        IEntity[] refEnts = callback.getReferredInstances(parent, refAttr, dv);

        // With no instances, the empty-value rules apply. In JSON an empty result becomes [] or {}
        // depending on the array flag; otherwise the option text is written as a plain value.
        if (refEnts == null || refEnts.length == 0) {
            String strValue = getAttributeValue(refAttrName, null, encodingMapping, defaultUndefinedOption);
            if (strValue == null)
                return false;
            if (strValue.length() == 0 && responseType == IServiceDefinition.RESTProperties.RESPONSE_JSON) {
                if (attrCount > 0) {
                    b.append(", \r\n");
                }
                b.append("\"");
                b.append(getExternalName(refAttrName, nameMapping));
                b.append("\"");
                b.append(": ");
                b.append(refAttr.isArray() ? "[]" : "{}");
            }
            else
                encodeStringValue(strValue, refAttr, responseType, attrCount, nameMapping, b);
            return true;
        }

        // For populated references only a per-attribute option matters; defaultUndefinedOption is
        // not consulted.
        IServiceDefinition.RESTEncodingOption option = null;
        // Check if there is particular mapping for this attribute
        if (encodingMapping != null) {
            IServiceDefinition.RESTEncodingOption o = (IServiceDefinition.RESTEncodingOption)encodingMapping.get(refAttrName);
            if (o != null)
                option = o;
        }
        if (option != null) {
            if (option.m_option == IServiceDefinition.RESTProperties.ENCODING_IGNORE)
                return false;
            String s = null;
            if (option.m_option == IServiceDefinition.RESTProperties.ENCODING_EMPTY)
                s = "";
            else
                s = option.m_str;
            // An option whose m_str is null falls through to normal encoding of the instances.
            if (s != null) {
                encodeStringValue(s, refAttr, responseType, attrCount, nameMapping, b);
                return true;
            }
        }

        // The matching attributes are passed to each nested encodeEntity, which then skips
        // reference attributes with those names.
        HashSet matchingAttrs = refAttr.getMatchingAttributes();
        
        String parentEntityName = parent.getName();
        String referredName = refAttr.getReferredName();
        
        int nmbRefsOfType = 0;
        
        if (responseType == IServiceDefinition.RESTProperties.RESPONSE_XML) {
            // Child elements are named after their entity, so when the parent has several
            // reference attributes to the same type, a wrapper with this attribute's external name
            // tells them apart.
            nmbRefsOfType = determineNmbOfRefAttrs(referredName, parentEntityName, dv);
            if (nmbRefsOfType > 1) {
                b.append("<");
                b.append(getExternalName(refAttrName, nameMapping));
                b.append("> \r\n");
            }
        }
        else {
            if (attrCount > 0) {
                b.append(", \r\n");
            }
            b.append("\"");
            b.append(getExternalName(refAttrName, nameMapping));
            b.append("\"");
            b.append(": ");

            
            // Array references are wrapped in brackets; a single reference is written directly as
            // the object value.
            if (refAttr.isArray())
                b.append("[ \r\n");
        }

        for (int i = 0; i < refEnts.length; i++) {
            IEntity refEnt = refEnts[i];
            // Between instances, JSON gets a comma and a line break, while XML gets only the line
            // break.
            if (i > 0) {
                encodeArrayDelimiter(responseType, b);
                b.append("\r\n");
            }
            // The nested entity restarts its own attribute count, so its first member gets no
            // leading comma.
            encodeEntity(refEnt, responseType, matchingAttrs, nameMapping, encodingMapping, defaultUndefinedOption, b, dv, callback);
       }
        
        if (responseType == IServiceDefinition.RESTProperties.RESPONSE_XML) {
            if (nmbRefsOfType > 1) {
                b.append("</");
                b.append(getExternalName(refAttrName, nameMapping));
                b.append("> \r\n");
            }
        }
        else
            if (refAttr.isArray())
                b.append("] \r\n");
            
            
        return true;
    }
    
    /**
     * For example, two attributes of the parent both referring to the same entity type give 2,
     * which makes encodeReference add the wrapper element.
     */
    private static int determineNmbOfRefAttrs(String referredName, String parentEntityName, IDomainVersion dv) throws Exception {
        IEntityDefinition def = dv.getEntityDefinition(parentEntityName);
        if (def == null)
            throw new Exception("Business object " + parentEntityName + " was not found"); 

        int count = 0;
        
        Collection attrs = def.getAttributes();
        Iterator iter = attrs.iterator();
        while (iter.hasNext()) {
            EntityAttribute ea = (EntityAttribute)iter.next();
            if (ea.isReference() && ea.getReferredName().equals(referredName))
                count++;
        }
        
        return count;
    }
 
    /**
     * Forward lookup from schema name to external name; unmapped names are used as they are.
     */
    private static String getExternalName(String attrName, Hashtable nameMapping) {
        if (nameMapping == null)
            return attrName;
        String externalName = (String)nameMapping.get(attrName);
        return (externalName == null) ? attrName : externalName;
    }
}

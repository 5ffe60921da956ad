/*
 * SAX handler that turns an XML document into a tree of ObjectNode maps without any schema.
 * startElement pushes the current node on m_nodes and opens a new one holding the element's
 * attributes. endElement pops back to the parent and files the finished node under its element
 * name. An element with text but no attributes or child elements is stored in its parent as a
 * plain String, and getRoot returns the finished top-level node.
 */
package com.quarevan.shared.xml;

import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import org.xml.sax.Attributes;

public class XMLImportParser implements org.xml.sax.ContentHandler {

	public static class ObjectNode implements java.io.Serializable {

		public String m_objectName;
		/**
		 * Values are attribute strings, text-only children as Strings, child ObjectNodes, or
		 * Vectors of children that share a name.
		 */
		public Hashtable m_attributes;

		public ObjectNode(String name) {
			m_objectName = name;
			m_attributes = new Hashtable();
		}
	}

	/**
	 * Holds an ObjectNode after one top-level element ends and a Vector after more; it is never
	 * cleared, so reusing the handler adds to it.
	 */
	private Object m_rootNode;
	private transient ObjectNode m_curNode;
	private transient StringBuffer m_charBuffer;
	private Attributes m_curAttrs;
	private transient Stack m_nodes;
	/**
	 * Name of the most recent start tag, used to tell whether the closing element had a child
	 * element.
	 */
	private transient String m_lastStartElem;

	public XMLImportParser() {
		m_nodes = new Stack();
	}

	public Object getRoot() {
		return m_rootNode;
	}

	public void startElement(java.lang.String namespaceURI, java.lang.String localName,
		java.lang.String qName, Attributes attrs) throws org.xml.sax.SAXException {

		m_lastStartElem = qName;

		// Text collected before a child element starts, such as indentation, is dropped here.
		if (m_charBuffer != null) {
			m_charBuffer = null;
		}

		if (m_curNode != null) {
			m_nodes.push(m_curNode);
		}

		m_curNode = new ObjectNode(qName);
		m_curAttrs = attrs;
		// add attributes now: once a child element has started they are no longer at hand
		for (int i = 0; i < attrs.getLength(); i++) {
			m_curNode.m_attributes.put(attrs.getQName(i), attrs.getValue(i));
		}
	}

	public void endElement(java.lang.String namespaceURI, java.lang.String localName,
		java.lang.String qName) throws org.xml.sax.SAXException {

		// Taken only for a text leaf with no attributes and a parent. For <a><b>x</b></a>, closing
		// b pops a and sets a's entry "b" to "x"; closing a then goes to the else branch and makes
		// a the root.
		if (m_charBuffer != null && m_curNode != null && !m_nodes.isEmpty() &&
			(m_curAttrs == null || m_curAttrs.getLength() == 0) &&
			m_lastStartElem != null && m_lastStartElem.equals(qName)) {

			ObjectNode oldNode = m_curNode;
			m_curNode = (ObjectNode)m_nodes.pop();
			if (m_curNode != null) {
				m_curNode.m_attributes.put(oldNode.m_objectName, m_charBuffer.toString());
			}

			m_charBuffer = null;
		} else {

			if (m_charBuffer != null) {
				m_charBuffer = null;
			}


			// An empty stack means this was a top-level element, handled in the else branch below.
			if (m_nodes.size() > 0) {
				ObjectNode oldNode = (ObjectNode)m_nodes.pop();
				if (m_curNode != null) {

					Object o = oldNode.m_attributes.get(m_curNode.m_objectName);
					// The first child with a name is stored directly, the second turns the entry
					// into a Vector of both, and later ones are appended. Three <row> children
					// give a Vector of three. A node after a text-only child of its name replaces the
					// text, as text after a node replaces the node.
					if (o == null || o instanceof String) {
						oldNode.m_attributes.put(m_curNode.m_objectName, m_curNode);
					} else if (o instanceof ObjectNode) {
						Vector v = new Vector(2);
						v.add(o);
						v.add(m_curNode);
						oldNode.m_attributes.put(m_curNode.m_objectName, v);
					} else if (o instanceof Vector) {
						Vector v = (Vector)o;
						v.add(m_curNode);
						oldNode.m_attributes.put(m_curNode.m_objectName, v);
					}
				}
				m_curNode = oldNode;
			} else {

				if (m_rootNode == null) {
					m_rootNode = m_curNode;
				} else {

					if (m_rootNode instanceof ObjectNode) {
						Vector v = new Vector(2);
						v.add(m_rootNode);
						v.add(m_curNode);
						m_rootNode = v;
					} else if (m_rootNode instanceof Vector) {
						((Vector)m_rootNode).add(m_curNode);
					}
				}
				m_curNode = null;
			}
		}

		m_curAttrs = null;
	}

	public void characters(char[] ch, int start, int length) throws org.xml.sax.SAXException {

		if (m_charBuffer == null) {
			m_charBuffer = new StringBuffer();
		}

		// SAX may deliver one text run over several calls, so characters accumulate until the next
		// start or end tag clears them.
		for (int i = start; i < start+length; i++) {
			m_charBuffer.append(ch[i]);
		}
	}
	public void endDocument() throws org.xml.sax.SAXException {
	}
	public void endPrefixMapping(java.lang.String prefix) throws org.xml.sax.SAXException {
	}

	public void ignorableWhitespace(char[] ch, int start, int length) throws org.xml.sax.SAXException {
	}

	public void processingInstruction(java.lang.String target, java.lang.String data) throws org.xml.sax.SAXException {
	}
	public void setDocumentLocator(org.xml.sax.Locator locator) {
	}
	public void skippedEntity(java.lang.String name) throws org.xml.sax.SAXException {
	}
	public void startDocument() throws org.xml.sax.SAXException {
	}
	public void startPrefixMapping(java.lang.String prefix, java.lang.String uri) throws org.xml.sax.SAXException {
	}
}

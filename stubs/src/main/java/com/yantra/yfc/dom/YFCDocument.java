package com.yantra.yfc.dom;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Stand-in for the host platform's document wrapper: a live view over an org.w3c.dom Document.
 */
public class YFCDocument {

	private final Document doc;

	private YFCDocument(Document doc) {
		this.doc = doc;
	}

	public static YFCDocument getDocumentFor(Document doc) {
		return doc == null ? null : new YFCDocument(doc);
	}

	/** Parses the XML text; whitespace-only text between elements is dropped. */
	public static YFCDocument getDocumentFor(String xml) {
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(xml)));
			dropBlankText(doc.getDocumentElement());
			return new YFCDocument(doc);
		} catch (Exception e) {
			throw new IllegalArgumentException("Not well-formed XML: " + e.getMessage(), e);
		}
	}

	public static YFCDocument createDocument(String root) {
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			doc.appendChild(doc.createElement(root));
			return new YFCDocument(doc);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static void dropBlankText(Node node) {
		Node child = node.getFirstChild();
		while (child != null) {
			Node next = child.getNextSibling();
			if (child.getNodeType() == Node.TEXT_NODE && child.getNodeValue().trim().isEmpty()) {
				node.removeChild(child);
			} else {
				dropBlankText(child);
			}
			child = next;
		}
	}

	public YFCElement getDocumentElement() {
		return new YFCElement(doc.getDocumentElement());
	}

	public Document getDocument() {
		return doc;
	}

	public YFCElement importNode(YFCElement elem, boolean deep) {
		return new YFCElement((Element) doc.importNode(elem.getElement(), deep));
	}

	/** The document as indented XML text, without an XML declaration. */
	public String getString() {
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			t.setOutputProperty(OutputKeys.INDENT, "yes");
			t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			StringWriter out = new StringWriter();
			t.transform(new DOMSource(doc), new StreamResult(out));
			return out.toString().trim();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		return getString();
	}
}

package com.yantra.yfc.dom;

import com.yantra.yfc.util.YFCDate;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the host platform's element wrapper over an org.w3c.dom Element.
 */
public class YFCElement {

	private final Element elem;

	YFCElement(Element elem) {
		this.elem = elem;
	}

	Element getElement() {
		return elem;
	}

	/** The attribute's value, or null when it is absent. */
	public String getAttribute(String name) {
		return elem.hasAttribute(name) ? elem.getAttribute(name) : null;
	}

	/** A null value leaves the attribute unset. */
	public void setAttribute(String name, String value) {
		if (value != null) {
			elem.setAttribute(name, value);
		}
	}

	public double getDoubleAttribute(String name) {
		String value = getAttribute(name);
		return value == null || value.trim().isEmpty() ? 0 : Double.parseDouble(value.trim());
	}

	/** An ISO date-time, with or without an offset; null when the attribute is absent. */
	public YFCDate getDateTimeAttribute(String name) {
		String value = getAttribute(name);
		if (value == null || value.trim().isEmpty()) {
			return null;
		}
		try {
			return new YFCDate(OffsetDateTime.parse(value).toInstant().toEpochMilli());
		} catch (RuntimeException e) {
			return new YFCDate(LocalDateTime.parse(value).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
		}
	}

	/** The first child element of that name, or null. */
	public YFCElement getChildElement(String name) {
		for (Node n = elem.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && n.getNodeName().equals(name)) {
				return new YFCElement((Element) n);
			}
		}
		return null;
	}

	/** All descendant elements of that name, in document order. */
	public YFCNodeList<YFCElement> getElementsByTagName(String name) {
		NodeList nodes = elem.getElementsByTagName(name);
		List<YFCElement> list = new ArrayList<YFCElement>();
		for (int i = 0; i < nodes.getLength(); i++) {
			list.add(new YFCElement((Element) nodes.item(i)));
		}
		return new YFCNodeList<YFCElement>(list);
	}

	public YFCElement createChild(String name) {
		Element child = elem.getOwnerDocument().createElement(name);
		elem.appendChild(child);
		return new YFCElement(child);
	}

	public void appendChild(YFCElement child) {
		elem.appendChild(child.elem);
	}

	public YFCDocument getOwnerDocument() {
		return YFCDocument.getDocumentFor(elem.getOwnerDocument());
	}
}

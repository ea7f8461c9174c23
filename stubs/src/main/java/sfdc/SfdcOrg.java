package sfdc;

import com.yantra.yfc.dom.YFCDocument;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stand-in for an SFDC org: the records of an XML file (root Org) read from a URL, cached per URL.
 * Records are elements whose attributes are their fields. Upserted quotes are kept here, by
 * OrderHeaderKey, as XML elements.
 */
public class SfdcOrg {

	private static final Map<String, SfdcOrg> ORGS = new HashMap<String, SfdcOrg>();

	private final Document doc;

	/** Upserted quotes by OrderHeaderKey, each with its lines as children. */
	public final Map<String, Element> quotes = new HashMap<String, Element>();

	private SfdcOrg(Document doc) {
		this.doc = doc;
	}

	/** The org at that URL, read on first use within the timeout in milliseconds. */
	public static synchronized SfdcOrg at(String url, int timeout) throws IOException {
		SfdcOrg org = ORGS.get(url);
		if (org == null) {
			URLConnection conn = new URL(url).openConnection();
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			try (InputStream in = conn.getInputStream()) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) > 0;) {
					bytes.write(buf, 0, n);
				}
				org = new SfdcOrg(YFCDocument.getDocumentFor(new String(bytes.toByteArray(), StandardCharsets.UTF_8)).getDocument());
			}
			ORGS.put(url, org);
		}
		return org;
	}

	/** The first record of that type whose field has that value, or null. */
	public Element find(String type, String field, String value) {
		for (Node n = doc.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && n.getNodeName().equals(type) && value != null
					&& value.equals(((Element) n).getAttribute(field))) {
				return (Element) n;
			}
		}
		return null;
	}

	public Element createElement(String name) {
		return doc.createElement(name);
	}

	public static String toXml(Element elem) {
		YFCDocument out = YFCDocument.createDocument(elem.getNodeName());
		Document d = out.getDocument();
		d.replaceChild(d.importNode(elem, true), d.getDocumentElement());
		return out.getString();
	}
}

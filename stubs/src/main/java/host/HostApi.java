package host;

import com.yantra.interop.japi.YIFApi;
import com.yantra.yfc.dom.YFCDocument;
import com.yantra.yfs.japi.YFSEnvironment;
import com.yantra.yfs.japi.YFSException;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the host platform's APIs: one in-memory record store, read from the XML file in
 * property host.data (root HostData, records as children) and shared by all calls in the JVM. It is
 * not written back. Template children of inputs are dropped and API templates are not applied.
 */
public class HostApi implements YIFApi {

	private static Document store;
	private static int lastKey;

	/** Drops the records, so that the next call reads the file in host.data again. */
	public static synchronized void reset() {
		store = null;
	}

	private static Element records() {
		if (store == null) {
			try {
				String file = System.getProperty("host.data", "stubs/host-data.xml");
				store = YFCDocument.getDocumentFor(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8)).getDocument();
			} catch (java.io.IOException e) {
				throw new YFSException("HOST0001", "Cannot read host data: " + e);
			}
		}
		return store.getDocumentElement();
	}

	@Override
	public Document invoke(YFSEnvironment env, String apiName, Document input) {
		synchronized (HostApi.class) {
			Element in = (Element) input.getDocumentElement().cloneNode(true);
			NodeList templates = in.getElementsByTagName("Template");
			while (templates.getLength() > 0) {
				templates.item(0).getParentNode().removeChild(templates.item(0));
			}
			Document out = YFCDocument.createDocument("Out").getDocument();
			out.replaceChild(out.importNode(run(apiName, in), true), out.getDocumentElement());
			return out;
		}
	}

	private Element run(String apiName, Element in) {
		if (apiName.equals("getRuleDetails")) {
			List<Element> rules = find("Rules", "OrganizationCode", in.getAttribute("CallingOrganizationCode"),
					"RuleSetFieldName", in.getAttribute("RuleSetFieldName"), "DocumentType", in.getAttribute("DocumentType"));
			return rules.isEmpty() ? create("Rules") : copy(rules.get(0));
		} else if (apiName.equals("getUserHierarchy")) {
			List<Element> users = find("User", "Loginid", in.getAttribute("Loginid"));
			return users.isEmpty() ? create("User") : copy(users.get(0));
		} else if (apiName.equals("getOrganizationHierarchy")) {
			List<Element> orgs = find("Organization", "OrganizationCode", in.getAttribute("OrganizationCode"));
			return orgs.isEmpty() ? create("Organization") : copy(orgs.get(0));
		} else if (apiName.equals("getItemListForOrdering")) {
			return itemList(in);
		} else if (apiName.equals("getOpportunityList")) {
			return list("OpportunityList", find("Opportunity", "OpportunityID", in.getAttribute("OpportunityID"),
					"EnterpriseCode", in.getAttribute("EnterpriseCode"), "DocumentType", in.getAttribute("DocumentType")));
		} else if (apiName.equals("getCustomerList")) {
			return list("CustomerList", find("Customer", "CustomerID", in.getAttribute("CustomerID")));
		} else if (apiName.equals("multiApi")) {
			Element out = create("MultiApi");
			for (Element api : children(in, "API")) {
				Element apiOut = (Element) out.appendChild(create("API"));
				apiOut.setAttribute("Name", api.getAttribute("Name"));
				Element apiIn = children(children(api, "Input").get(0), null).get(0);
				apiOut.appendChild(create("Output")).appendChild(run(api.getAttribute("Name"), apiIn));
			}
			return out;
		} else if (apiName.equals("manageCustomer")) {
			return manageCustomer(in);
		} else if (apiName.equals("manageOpportunity")) {
			return add(in, "OpportunityKey");
		} else if (apiName.equals("createOrder")) {
			return add(in, "OrderHeaderKey");
		}
		throw new YFSException("YFS10001", "API not found: " + apiName);
	}

	/** Items of the calling organization asked for by ItemID, described in the asked locale. */
	private Element itemList(Element in) {
		List<String> ids = new ArrayList<String>();
		for (Element exp : elements(in, "Exp")) {
			if (exp.getAttribute("Name").equals("ItemID")) {
				ids.add(exp.getAttribute("Value"));
			}
		}
		Element out = create("ItemList");
		for (Element item : find("Item", "OrganizationCode", in.getAttribute("CallingOrganizationCode"))) {
			if (!ids.contains(item.getAttribute("ItemID"))) {
				continue;
			}
			Element copy = (Element) out.appendChild(copy(item));
			for (Element locale : children(item, "ItemLocale")) {
				if (locale.getAttribute("Localecode").equals(in.getAttribute("DisplayLocalizedFieldInLocale"))) {
					List<Element> info = children(copy, "PrimaryInformation");
					Element primary = info.isEmpty() ? (Element) copy.appendChild(create("PrimaryInformation")) : info.get(0);
					primary.setAttribute("ShortDescription", locale.getAttribute("ShortDescription"));
				}
			}
		}
		return out;
	}

	/** A new customer is stored with a CustomerKey; an existing one takes the input's attributes and new contacts. */
	private Element manageCustomer(Element in) {
		List<Element> found = find("Customer", "CustomerID", in.getAttribute("CustomerID"));
		if (found.isEmpty()) {
			return add(in, "CustomerKey");
		}
		Element customer = found.get(0);
		for (int i = 0; i < in.getAttributes().getLength(); i++) {
			Node attr = in.getAttributes().item(i);
			customer.setAttribute(attr.getNodeName(), attr.getNodeValue());
		}
		List<String> contactIds = new ArrayList<String>();
		for (Element contact : elements(customer, "CustomerContact")) {
			contactIds.add(contact.getAttribute("CustomerContactID"));
		}
		List<Element> lists = children(customer, "CustomerContactList");
		Element contactList = lists.isEmpty() ? (Element) customer.appendChild(create("CustomerContactList")) : lists.get(0);
		for (Element contact : elements(in, "CustomerContact")) {
			if (!contactIds.contains(contact.getAttribute("CustomerContactID"))) {
				contactList.appendChild(copy(contact));
			}
		}
		return copy(customer);
	}

	/**
	 * Only stores a copy of the input under a new key and returns a copy of that record, with no
	 * check of the input, unlike the platform's createOrder and manageOpportunity APIs, which
	 * validate what they are given.
	 */
	private Element add(Element in, String keyName) {
		Element record = copy(in);
		record.setAttribute(keyName, String.format("2026%018d", ++lastKey));
		records().appendChild(record);
		return copy(record);
	}

	/** Records of that name whose attributes equal the given values; a void value matches any. */
	private List<Element> find(String name, String... attrsAndValues) {
		List<Element> found = new ArrayList<Element>();
		for (Element record : children(records(), name)) {
			boolean match = true;
			for (int i = 0; i < attrsAndValues.length; i += 2) {
				String value = attrsAndValues[i + 1];
				match &= value == null || value.isEmpty() || value.equals(record.getAttribute(attrsAndValues[i]));
			}
			if (match) {
				found.add(record);
			}
		}
		return found;
	}

	private Element list(String name, List<Element> records) {
		Element out = create(name);
		for (Element record : records) {
			out.appendChild(copy(record));
		}
		return out;
	}

	private static List<Element> children(Element parent, String name) {
		List<Element> list = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && (name == null || n.getNodeName().equals(name))) {
				list.add((Element) n);
			}
		}
		return list;
	}

	private static List<Element> elements(Element parent, String name) {
		NodeList nodes = parent.getElementsByTagName(name);
		Element[] list = new Element[nodes.getLength()];
		for (int i = 0; i < list.length; i++) {
			list[i] = (Element) nodes.item(i);
		}
		return Arrays.asList(list);
	}

	private Element copy(Element elem) {
		return (Element) records().getOwnerDocument().importNode(elem, true);
	}

	private Element create(String name) {
		return records().getOwnerDocument().createElement(name);
	}
}

/*
 * Edits a quote document in two passes and then returns the same Document reference it was given.
 * The first pass looks up the configured approval hold type through getRuleDetails, scans the
 * quote's OrderHoldType elements, and may append pending or rejected text to Status. The second
 * pass collects the distinct ItemID and UnitOfMeasure pairs from the order lines, fetches their
 * short descriptions through getItemListForOrdering in the user's locale, and writes them to each
 * line's Item. hasHolds passes its result through the isPending and isRejected instance fields,
 * which massageQuoteStatus reads right after the call, so one instance should not serve concurrent
 * calls.
 */
package com.obbenor.integration.sfdc.customapi;

import com.yantra.interop.japi.YIFApi;
import com.yantra.interop.japi.YIFClientFactory;
import com.yantra.ycp.core.YCPContext;
import com.yantra.yfc.core.YFCObject;
import com.yantra.yfc.dom.YFCDocument;
import com.yantra.yfc.dom.YFCElement;
import com.yantra.yfc.dom.YFCNodeList;
import com.yantra.yfc.log.YFCLogCategory;
import com.yantra.yfc.log.YFCLogUtil;
import com.yantra.yfc.util.YFCCommon;
import com.yantra.yfc.util.YFCException;
import com.yantra.yfs.japi.YFSEnvironment;
import com.yantra.yfs.japi.YFSException;

import java.util.HashMap;
import java.util.Iterator;

import org.w3c.dom.Document;

/**
 * Adds approval text to a quote's Status and fills item short descriptions on its order lines. The
 * flags and hold type below are instance fields, set again on each call.
 */
public class MassageQuotes {

	private YFCLogCategory cat = YFCLogCategory.instance(MassageQuotes.class);

	/**
	 * Set by hasHolds from the holds of the quote it is given.
	 */
	protected boolean isRejected = false;
	protected boolean isPending = false;
	protected String holdType = null;

	/**
	 * These output templates are shared statics; each is set on the environment just before its
	 * API call so the response carries the attributes read afterwards.
	 */
	private static final YFCElement getItemListOPTemplate = YFCDocument.getDocumentFor("<ItemList CallingOrganizationCode=\"\" ><Item ItemID=\"\" UnitOfMeasure=\"\"><PrimaryInformation ShortDescription=\"\" /></Item></ItemList>").getDocumentElement();

	private static final YFCElement userHierarchyOPTemplate = YFCDocument.getDocumentFor("<User EnterpriseCode=\"\" Localecode=\"\" Loginid=\"\"  ></User>").getDocumentElement();

	private static final YFCElement ruleDetailsOPTemplate = YFCDocument.getDocumentFor("<RulesList><Rules DocumentType=\"\" OrganizationCode=\"\" RuleSetFieldName=\"\" RuleSetValue=\"\"/></RulesList>").getDocumentElement();

	/**
	 * Status is built from these pieces; for example, CREATED + PENDING_APPROVAL gives "Created",
	 * a space, the marker character and " Pending Approval".
	 */
	protected static final String CREATED = "Created";
	protected static final String APPROVAL_REJECTED = " " + (char) 65533 + " Approval Rejected";
	protected static final String PENDING_APPROVAL = " " + (char) 65533 + " Pending Approval";

	public Document massageQuotes(YFSEnvironment env, Document indoc) throws Exception {

		YFCDocument inDoc = YFCDocument.getDocumentFor(indoc);
		// Null input is handed back untouched, before the timer starts.
		if (YFCObject.isNull(inDoc)) {
			return indoc;
		}

		if (YFCLogUtil.isVerboseEnabled()) {
			cat.verbose(" The Input document to the MassageQuotes API : " + inDoc.getString());
			cat.verbose("Input to MassageQuotes : " + inDoc.getString());
		}

		cat.beginTimer("massageQuotes");
		try {
			YFCElement inputElem = inDoc.getDocumentElement();
			String enterpriseCode = inputElem.getAttribute("EnterpriseCode");
			String quoteDocType = inputElem.getAttribute("DocumentType");

			YFCNodeList<YFCElement> elemList = inputElem.getElementsByTagName("OrderHoldType");

			// Status runs before descriptions, and both sit inside one try, so an exception in the
			// status pass also skips the description pass.
			massageQuoteStatus(env, inputElem, enterpriseCode, quoteDocType, elemList);

			YFCNodeList<YFCElement> orderLineElemList = inputElem.getElementsByTagName("OrderLine");
			massageDescription(env, inputElem, enterpriseCode, quoteDocType, orderLineElemList);

			if (cat.isDebugEnabled()) {
				cat.debug("Output to MassageQuotes : " + inDoc.getString());
			}

		} catch (Throwable e) {
			// any failure leaves the input document returned as is
		} finally {
			cat.endTimer("massageQuotes");
		}
		return indoc;
	}

	// populate the Item description in the order lines
	private void massageDescription(YFSEnvironment env, YFCElement inputElem, String enterpriseCode, String quoteDocType, YFCNodeList<YFCElement> orderLineElemList) {
		// Keys have the form ItemID:UnitOfMeasure, e.g. "A1:EACH"; an empty map means no lookup is
		// done.
		HashMap<String, ItemInfo> map = collectItemsFromOrderLines(orderLineElemList);
		if (!map.isEmpty()) {
			getLocalizedDescriptions(env, enterpriseCode, map);
			setLocalizedDescriptions(orderLineElemList, map);
		} else {
			cat.debug("No Items in Order to fetch Localized Description");
		}

	}

	/**
	 * Lines whose key has no entry are left alone; for a matched key the entry may still hold the
	 * ItemShortDesc first collected from the lines if the lookup gave none, and that value is
	 * written back.
	 */
	private void setLocalizedDescriptions(YFCNodeList<YFCElement> orderLineElemList, HashMap<String, ItemInfo> map) {
		for (YFCElement olElem : orderLineElemList) {
			YFCElement itemElem = olElem.getChildElement("Item");
			String itemId = itemElem.getAttribute("ItemID");
			String uom = itemElem.getAttribute("UnitOfMeasure");
			String key = itemId + ":" + uom;
			ItemInfo ii = map.get(key);
			if (!YFCObject.isVoid(ii)) {
				itemElem.setAttribute("ItemShortDesc", ii.getDescription());
			}
		}

	}

	/**
	 * The input is built first, and building it already calls getUserHierarchy, so one description
	 * lookup makes two API calls.
	 */
	private void getLocalizedDescriptions(YFSEnvironment env, String enterpriseCode, HashMap<String, ItemInfo> map) {
		cat.beginTimer("getLocalizedDescriptions");
		YFCDocument itemInput = formItemListInput(env, enterpriseCode, map);

		env.setApiTemplate("getItemListForOrdering", getItemListOPTemplate.getOwnerDocument().getDocument());
		YFCDocument outDoc = invokeAPI(env, "getItemListForOrdering", itemInput);
		extractOutput(map, outDoc);
		cat.endTimer("getLocalizedDescriptions");
	}

	/**
	 * Builds a new document shaped like getItemListOPTemplate.
	 */
	protected YFCDocument formGetItemListForOrderingTemplate() {
		return YFCDocument.getDocumentFor("<ItemList CallingOrganizationCode=\"\" ><Item ItemID=\"\" UnitOfMeasure=\"\"><PrimaryInformation ShortDescription=\"\" /></Item></ItemList>");
	}

	/**
	 * Returns the Localecode of the logged-in user, later sent as DisplayLocalizedFieldInLocale.
	 */
	private String getUserLocale(YFSEnvironment env, String enterpriseCode, String userID) {
		cat.beginTimer("getUserLocale");

		YFCDocument userInput = formUserHierarchyInput(env, enterpriseCode, userID);
		env.setApiTemplate("getUserHierarchy", userHierarchyOPTemplate.getOwnerDocument().getDocument());
		YFCDocument outDoc = invokeAPI(env, "getUserHierarchy", userInput);
		String localecode = extractUserHierarchyOutput(outDoc);
		cat.endTimer("getUserLocale");
		return localecode;
	}

	private String extractUserHierarchyOutput(YFCDocument outDoc) {
		YFCElement userElem = outDoc.getDocumentElement();
		return userElem.getAttribute("Localecode");
	}

	private YFCDocument formUserHierarchyInput(YFSEnvironment env, String enterpriseCode, String userID) {
		YFCDocument inDoc = YFCDocument.createDocument("User");
		YFCElement input = inDoc.getDocumentElement();
		input.setAttribute("EnterpriseCode", enterpriseCode);
		input.setAttribute("Loginid", userID);
		return inDoc;
	}

	/**
	 * Returned items with no PrimaryInformation or no ShortDescription are skipped, and so are
	 * pairs that are not in the map, such as an item returned with a UnitOfMeasure none of the
	 * lines used.
	 */
	private void extractOutput(HashMap<String, ItemInfo> map, YFCDocument outDoc) {
		YFCNodeList<YFCElement> itemList = outDoc.getDocumentElement().getElementsByTagName("Item");
		for (YFCElement itemElem : itemList) {
			String itemId = itemElem.getAttribute("ItemID");
			String uom = itemElem.getAttribute("UnitOfMeasure");
			YFCElement primaryElem = itemElem.getChildElement("PrimaryInformation");
			if (YFCObject.isVoid(primaryElem) || YFCObject.isVoid(primaryElem.getAttribute("ShortDescription"))) {
				continue;
			}
			String itemDesc = primaryElem.getAttribute("ShortDescription");
			String key = itemId + ":" + uom;
			ItemInfo ii = map.get(key);
			if (!YFCObject.isVoid(ii) && !YFCObject.isVoid(itemDesc)) {
				ii.setDescription(itemDesc);
			}
		}
	}

	/**
	 * The query filters by ItemID only, with one Exp under a single Or for each map entry, so an
	 * item present in two units of measure yields two identical expressions.
	 */
	private YFCDocument formItemListInput(YFSEnvironment env, String enterpriseCode, HashMap<String, ItemInfo> map) {

		// The cast requires env to be a YCPContext, since the user ID comes from it.
		YCPContext ctx = (YCPContext) env;
		YFCDocument inDoc = YFCDocument.createDocument("Item");
		YFCElement input = inDoc.getDocumentElement();
		input.setAttribute("CallingOrganizationCode", enterpriseCode);
		input.setAttribute("DisplayLocalizedFieldInLocale", getUserLocale(env, enterpriseCode, ctx.getUserID()));
		YFCElement complexQueryElem = input.createChild("ComplexQuery");
		YFCElement oRElem = complexQueryElem.createChild("Or");
		for (ItemInfo ii : map.values()) {
			YFCElement expressionElem = oRElem.createChild("Exp");
			expressionElem.setAttribute("Name", "ItemID");
			expressionElem.setAttribute("Value", ii.getItemId());
		}
		return inDoc;
	}

	/**
	 * Only the first line for each key creates an entry, and that line's ItemShortDesc becomes the
	 * default description; lines missing ItemID or UnitOfMeasure are not collected.
	 */
	private HashMap<String, ItemInfo> collectItemsFromOrderLines(YFCNodeList<YFCElement> orderLineElemList) {
		HashMap<String, ItemInfo> map = new HashMap<>();
		for (YFCElement olElem : orderLineElemList) {
			YFCElement itemElem = olElem.getChildElement("Item");
			String itemId = itemElem.getAttribute("ItemID");
			String uom = itemElem.getAttribute("UnitOfMeasure");
			String desc = itemElem.getAttribute("ItemShortDesc");

			if (!YFCObject.isVoid(itemId) && !YFCObject.isVoid(uom)) {
				String key = itemId + ":" + uom;
				if (map.get(key) == null) {
					ItemInfo ii = new ItemInfo(itemId, uom, desc);
					map.put(key, ii);
				}
			}
		}
		return map;
	}

	/**
	 * Holds one item key and its description; the map is keyed by strings, so equals here is not
	 * used by the lookups.
	 */
	private class ItemInfo {
		private String itemId = null;
		private String uom = null;
		private String description = null;

		public ItemInfo() {

		}

		public ItemInfo(String itemId, String uom, String desc) {
			setItemId(itemId);
			setUom(uom);
			setDescription(desc);
		}

		@Override
		public boolean equals(Object obj) {
			ItemInfo ii = (ItemInfo) obj;
			String compareStr = getItemId() + ":" + getUom();
			String compareStrObj = ii.getItemId() + ":" + ii.getUom();
			return compareStr.equals(compareStrObj);
		}

		public String getItemId() {
			return itemId;
		}

		public void setItemId(String itemId) {
			this.itemId = itemId;
		}

		public String getUom() {
			return uom;
		}

		public void setUom(String uom) {
			this.uom = uom;
		}

		public String getDescription() {
			return description;
		}

		public void setDescription(String description) {
			this.description = description;
		}
	}

	private void massageQuoteStatus(YFSEnvironment env, YFCElement inputElem, String enterpriseCode, String quoteDocType, YFCNodeList<YFCElement> elemList) {

		// A quote with no holds skips the rule lookup and keeps its Status.
		if (elemList.getLength() <= 0) {
			return;
		}
		// The rule is looked up for each quote's enterprise and document type.
		this.holdType = getConfiguredHoldType(env, enterpriseCode, quoteDocType);
		// holdType must be set before this call, because hasHolds matches against it and sets the
		// flags read below.
		boolean hasHold = hasHolds(elemList);
		String overallStatus = inputElem.getAttribute("OverallStatus");

		// Exit if we have any Overall status on the order
		if (!YFCObject.isVoid(overallStatus)) {
			return;
		}

		// No status on the order: build it from the Created status
		String status = inputElem.getAttribute("Status");
		// Rejected is checked after pending, so when both holds exist the rejected text wins; with
		// neither flag set the status stays empty and is not written.
		if (YFCObject.isVoid(status)) {
			if (isPending) {
				status = CREATED + PENDING_APPROVAL;
			}
			if (isRejected) {
				status = CREATED + APPROVAL_REJECTED;
			}
		} else {
			// A status that already mentions Approval is not extended again.
			if (!status.contains("Approval")) {
				// No Approval is present in the status
				String maxOrderStatus = inputElem.getAttribute("MaxOrderStatus");
				// if status is less than 1100
				if ((YFCCommon.compareStrings(maxOrderStatus, "1100") < 0) && hasHold) {
					if (isPending) {
						status = status + PENDING_APPROVAL;
					}
					if (isRejected) {
						status = status + APPROVAL_REJECTED;
					}
				}
			}
		}
		if (!YFCObject.isVoid(status)) {
			inputElem.setAttribute("Status", status);
		}
	}

	/**
	 * Both flags are cleared first so no state carries over from an earlier quote. Only holds of
	 * the configured type count, and statuses other than 1100 and 1200 are ignored. For example,
	 * holds of that type with statuses 1100 and 1200 set both flags and return true.
	 */
	protected boolean hasHolds(YFCNodeList<YFCElement> elemList) {
		// check for the hold type that is configured and report the status of
		// the hold
		this.isPending = false;
		this.isRejected = false;
		Iterator<YFCElement> iter = elemList.iterator();
		while (iter.hasNext()) {
			YFCElement holdElem = iter.next();
			if (YFCCommon.equals(holdElem.getAttribute("HoldType"), holdType)) {
				// If status is pending approval(1100) then set the pending
				// status
				if (YFCCommon.compareStrings(holdElem.getAttribute("Status"), "1100") == 0) {
					this.isPending = true;
				} // otherwise set the rejection status for status 1200
				else if (YFCCommon.compareStrings(holdElem.getAttribute("Status"), "1200") == 0) {
					this.isRejected = true;
				}
			}
		}
		return (isPending || isRejected);
	}

	/**
	 * The hold type is the RuleSetValue of the HOLD_TO_BE_APPLIED_FOR_ORDER_APPROVAL rule for the
	 * quote's enterprise and, when present, its document type.
	 */
	protected String getConfiguredHoldType(YFSEnvironment env, String enterpriseCode, String quoteDocType) {
		cat.beginTimer("getConfiguredHoldType");

		YFCDocument orderInput = formRuleListInput(env, enterpriseCode, quoteDocType);

		env.setApiTemplate("getRuleDetails", ruleDetailsOPTemplate.getOwnerDocument().getDocument());
		YFCDocument outDoc = invokeAPI(env, "getRuleDetails", orderInput);
		cat.endTimer("getConfiguredHoldType");
		return extractRuleListOutput(outDoc);
	}

	protected String extractRuleListOutput(YFCDocument outDoc) {
		YFCElement outElem = outDoc.getDocumentElement();
		return outElem.getAttribute("RuleSetValue");
	}

	protected YFCDocument formRuleListInput(YFSEnvironment env, String enterpriseCode, String quoteDocType) {
		YFCDocument inDoc = YFCDocument.createDocument("Rules");
		YFCElement input = inDoc.getDocumentElement();
		input.setAttribute("CallingOrganizationCode", enterpriseCode);
		// DocumentType is sent only when the quote has one.
		if (!YFCObject.isVoid(quoteDocType)) {
			input.setAttribute("DocumentType", quoteDocType);
		}
		input.setAttribute("RuleSetFieldName", "HOLD_TO_BE_APPLIED_FOR_ORDER_APPROVAL");
		return inDoc;
	}

	/**
	 * A null response becomes null; a YFSException is rewrapped with its error code, a
	 * YFCException passes through, and any other exception is wrapped in a YFCException.
	 */
	private YFCDocument invokeAPI(YFSEnvironment env, String sApiName, YFCDocument i_inDoc) {

		try {

			YIFApi oApi = YIFClientFactory.getInstance().getApi();
			Document outDoc = oApi.invoke(env, sApiName, i_inDoc.getDocument());

			return YFCObject.isNull(outDoc) ? null : YFCDocument.getDocumentFor(outDoc);
		} catch (YFSException yfsEx) {
			throw new YFCException(yfsEx, yfsEx.getErrorCode());
		} catch (YFCException yfcEx) {
			throw yfcEx;
		} catch (Exception ex) {
			throw new YFCException(ex);
		}
	}
}

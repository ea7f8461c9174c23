/*
 * Pulls an opportunity, its account and its primary contact from a remote SOAP quoting-helper
 * service, then creates a customer, an opportunity and a quote from them through the order
 * system's XML APIs. createQuotes drives each run in order: it validates the input attributes,
 * points a service stub at a per-enterprise URL with the caller's session ID, and fetches all
 * three records in one call. It then looks up the customer and the opportunity, creates whichever
 * is missing, and calls createOrder last. Instance fields carry state between these steps: the
 * cached customer ID, the customer and contact existence flags that customerExists sets and
 * formManageCustomerInput reads, and the address flags that hasBillingAddress and
 * hasShippingAddress return once set. Each XML request is built by a form* method and sent through
 * invokeAPI, and names, cities and street lines are cut to length by getTruncatedString using a
 * static length table filled on first use.
 */
package com.obbenor.integration.sfdc.customapi;

import com.sforce.soap.schemas._class.scpq.SciQuotingHelper.Account;
import com.sforce.soap.schemas._class.scpq.SciQuotingHelper.Contact;
import com.sforce.soap.schemas._class.scpq.SciQuotingHelper.Opportunity;
import com.sforce.soap.schemas._class.scpq.SciQuotingHelper.SObject;
import com.sforce.soap.schemas._class.scpq.SciQuotingHelper.SciQuotingHelperBindingStub;
import com.sforce.soap.schemas._class.scpq.SciQuotingHelper.SciQuotingHelperServiceLocator;
import com.sforce.soap.schemas._class.scpq.SciQuotingHelper.SessionHeader;
import com.yantra.interop.japi.YIFApi;
import com.yantra.interop.japi.YIFClientFactory;
import com.yantra.yfc.core.YFCObject;
import com.yantra.yfc.dom.YFCDocument;
import com.yantra.yfc.dom.YFCElement;
import com.yantra.yfc.dom.YFCNodeList;
import com.yantra.yfc.log.YFCLogCategory;
import com.yantra.yfc.log.YFCLogUtil;
import com.yantra.yfc.util.YFCCommon;
import com.yantra.yfc.util.YFCException;
import com.yantra.yfs.core.YFSSystem;
import com.yantra.yfs.japi.YFSEnvironment;
import com.yantra.yfs.japi.YFSException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.xml.rpc.ServiceException;

import org.w3c.dom.Document;

/**
 * 
 * API to create quotes in SFS using information in SalesForce.com
 */

public class CreateQuotesWithDataFromSFDC {

	/**
	 * Instances keep per-call state in fields: session, customerId cache, existence and address
	 * flags. createQuotes resets them at the start of each call.
	 */
	private YFCLogCategory cat = YFCLogCategory.instance(CreateQuotesWithDataFromSFDC.class);

	/* Wrapper for the SFDC WS */
	protected SciQuotingHelperBindingStub quotingHelperBinding;
	/**
	 * Copied from the SessionID input attribute in createQuotes. validateInputAndProperties checks
	 * it and useExistingSessionHC sends it in the SOAP SessionHeader, so it must be set before
	 * either of them runs.
	 */
	protected String sessionId = null;

	/**
	 * Contains information about maximum allowed field length in SFS
	 */
	protected static HashMap<String, Integer> fieldlenMap = new HashMap<String, Integer>();

	/** Internal cache of the CustomerID */
	protected String customerId = null;

	/* Define the fields we need to retrieve from SFDC */
	protected static final String[] OPPORTUNITY_FIELDS = { "Id", "Name", "AccountId" };
	/**
	 * Same as OPPORTUNITY_FIELDS plus CurrencyIsoCode. createQuotes sends the *_CURRENCY lists
	 * only when hasCurrecyFields finds getCurrencyIsoCode on the Opportunity stub class, and
	 * getCurrencyCodeForQuote later reads that value back from the stub.
	 */
	protected static final String[] OPPORTUNITY_FIELDS_CURRENCY = { "Id", "Name", "AccountId", "CurrencyIsoCode" };
	/**
	 * The Billing* and Shipping* fields feed hasBillingAddress, hasShippingAddress, hasSameAddress
	 * and the address blocks of the customer and order documents.
	 */
	protected static final String[] ACCOUNT_FIELDS = { "Id", "Name", "Phone", "Fax", "Website", "BillingStreet",
			"BillingCity", "BillingState", "BillingPostalCode", "BillingCountry", "ShippingStreet", "ShippingCity",
			"ShippingState", "ShippingPostalCode", "ShippingCountry" };
	/**
	 * Account list with CurrencyIsoCode appended, read back by getCurrencyCodeForCustomer to give
	 * a new customer its default currency.
	 */
	protected static final String[] ACCOUNT_FIELDS_CURRENCY = { "Id", "Name", "Phone", "Fax", "Website",
			"BillingStreet", "BillingCity", "BillingState", "BillingPostalCode", "BillingCountry", "ShippingStreet",
			"ShippingCity", "ShippingState", "ShippingPostalCode", "ShippingCountry", "CurrencyIsoCode" };
	/**
	 * Requested in both modes. validateWebserviceCall requires Email and Phone, and the Mailing*
	 * fields supply every contact address written to the documents.
	 */
	protected static final String[] CONTACT_FIELDS = { "Id", "AccountId", "Salutation", "FirstName", "LastName",
			"Phone", "Fax", "Email", "MailingStreet", "MailingCity", "MailingState", "MailingPostalCode",
			"MailingCountry", "OtherStreet", "OtherCity", "OtherState", "OtherPostalCode", "OtherCountry" };

	/* State flags and constants */
	protected boolean customerExists = false;
	/**
	 * customerExists and contactExists are set by customerExists(...). formManageCustomerInput
	 * adds the organization and address data only while customerExists is false, and the contact
	 * block only while contactExists is false.
	 */
	protected boolean contactExists = false;
	/**
	 * Filled in formManageCustomerInput for a new customer. Once true, hasBillingAddress and
	 * hasShippingAddress return the flag without reading the account again.
	 */
	protected boolean hasBillAddress = false;
	protected boolean hasShipAddress = false;
	/**
	 * Element and attribute names used in the XML documents. The IS_* names mark which roles each
	 * CustomerAdditionalAddress can serve and which defaults it provides.
	 */
	protected static final String BUYER_CONTACT_ADDRESS = "BuyerContactAddress";
	protected static final String IS_BILL_TO = "IsBillTo";
	protected static final String IS_SHIP_TO = "IsShipTo";
	protected static final String IS_SOLD_TO = "IsSoldTo";
	protected static final String IS_DEFAULT_SOLD_TO = "IsDefaultSoldTo";
	protected static final String IS_DEFAULT_SHIP_TO = "IsDefaultShipTo";
	protected static final String IS_DEFAULT_BILL_TO = "IsDefaultBillTo";
	protected static final String CUSTOMER = "Customer";
	protected static final String CUSTOMER_ID = "CustomerID";
	protected static final String CUSTOMER_ADDITIONAL_ADDRESS_LIST = "CustomerAdditionalAddressList";
	protected static final String CUSTOMER_ADDITIONAL_ADDRESS = "CustomerAdditionalAddress";
	protected static final String EMAIL_ID = "EmailID";
	protected static final String CUSTOMER_CONTACT_ID = "CustomerContactID";
	protected static final String PERSON_INFO = "PersonInfo";
	protected static final String ORGANIZATION_CODE = "OrganizationCode";
	protected static final String OPPORTUNITY_ID = "OpportunityID";
	protected static final String ENTERPRISE_CODE = "EnterpriseCode";
	protected static final String OPPORTUNITY = "Opportunity";
	protected static final String DOCUMENT_TYPE = "DocumentType";

	// Address related elements
	protected static final String ADDRESS_LINE1 = "AddressLine1";
	protected static final String COUNTRY = "Country";
	protected static final String STATE = "State";
	protected static final String ZIP_CODE = "ZipCode";
	protected static final String COMPANY = "Company";
	protected static final String E_MAIL_ID = "EMailID";
	protected static final String DAY_PHONE = "DayPhone";
	protected static final String FIRST_NAME = "FirstName";
	protected static final String LAST_NAME = "LastName";
	protected static final String CITY = "City";
	protected static final String ACCOUNT_NAME = "AccountName";
	protected static final String OPPORTUNITY_NAME = "OpportunityName";

	/**
	 * 
	 * This is the method invoked for this API. It accepts an input document with
	 * Enterprise Code and OpportunityID which should be created as quote in SFS.
	 * 
	 * @param env
	 *            - YFSEnvironment object
	 * @param indoc
	 *            - Document containing enterpriseCode and OpportunityID
	 * @return Order document
	 * 
	 * @throws Exception
	 */
	public Document createQuotes(YFSEnvironment env, Document indoc) throws Exception {
		// The timer spans the whole run and is closed in the finally block, so it ends even when
		// validation or an API call throws.
		cat.beginTimer("createQuotes");
		try {

			YFCDocument inDoc = YFCDocument.getDocumentFor(indoc);
			YFCDocument outDoc = null;

			// A null wrapped document ends the run with a null result. Otherwise the input is
			// logged, but only when verbose logging is on.
			if (!YFCObject.isNull(inDoc)) {
				if (YFCLogUtil.isVerboseEnabled()) {
					cat.verbose(" The Input document to the createQuotesFromSFDC API : " + inDoc.getString());
				}
			} else {
				// Empty document, do nothing
				return null;
			}

			YFCElement inputElem = inDoc.getDocumentElement();
			String enterpriseCode = inputElem.getAttribute(ENTERPRISE_CODE);
			String oppId = inputElem.getAttribute(OPPORTUNITY_ID);
			// Stored in the field rather than a local because validateInputAndProperties and
			// useExistingSessionHC read it from there.
			sessionId = inputElem.getAttribute("SessionID");
			// Clears the per-run cache and flags. Without this, a reused instance would get the
			// previous run's customer ID back from getTruncatedCustomerID and keep the old
			// existence and address flags, so customer parts could be skipped or built from stale
			// state.
			customerId = null;
			customerExists = contactExists = hasBillAddress = hasShipAddress = false;
			String oppDocType = inputElem.getAttribute("OpportunityDocType");
			String quoteDocType = inputElem.getAttribute("QuoteDocType");
			String ownerId = inputElem.getAttribute("OwnerId");
			// The service URL is looked up per enterprise. For example, EnterpriseCode "DEFAULT"
			// reads the property ycd.sfdc.DEFAULT.url. A missing value fails validation on the
			// next line.
			String quotingHelperURL = YFSSystem.getProperty("ycd.sfdc." + enterpriseCode + ".url");

			// Throws before any remote call when an input attribute or the URL is void.
			validateInputAndProperties(enterpriseCode, oppId, oppDocType, quoteDocType, quotingHelperURL);

			/* Establish connection to SalesForce.com */
			if (useExistingSessionHC(quotingHelperURL)) {
				// useExistingSessionHC either returns true or throws, so this block runs on every
				// run that gets past validation.
				SObject[] returnObjs = null;
				cat.beginTimer("getOpportunityAccountPrimaryContact");
				try {
					// The field lists are chosen by whether the stub classes carry currency, so
					// CurrencyIsoCode is requested only when the Opportunity stub has an accessor
					// for it.
					if (hasCurrecyFields()) {
						returnObjs = quotingHelperBinding.getOpportunityAccountPrimaryContact(oppId,
								OPPORTUNITY_FIELDS_CURRENCY, ACCOUNT_FIELDS_CURRENCY, CONTACT_FIELDS);
					} else {
						returnObjs = quotingHelperBinding.getOpportunityAccountPrimaryContact(oppId, OPPORTUNITY_FIELDS,
								ACCOUNT_FIELDS, CONTACT_FIELDS);
					}
				} catch (Exception ex) {
					// Any exception from the remote call is rewrapped as
					// SFDC_COMMUNICATION_FAILURE with the original exception as its cause. The
					// timer still ends in the finally block.
					cat.error("Webservice call to getOpportunityAccountPrimaryContact failed");
					throw new YFCException(ex, SFDCErrorCodes.SFDC_COMMUNICATION_FAILURE);
				} finally {
					cat.endTimer("getOpportunityAccountPrimaryContact");
				}

				// Results arrive by position: 0 is the opportunity, 1 the account and 2 the
				// primary contact, matching the order of the three field arrays sent.
				// validateWebserviceCall then rejects a null in any slot.
				Opportunity opportunity = (Opportunity) returnObjs[0];
				Account account = (Account) returnObjs[1];
				Contact contact = (Contact) returnObjs[2];

				validateWebserviceCall(returnObjs, oppId);

				// This is the first getTruncatedCustomerID call of the run, so the account ID
				// fixes the cached value. Every later document uses that value as CustomerID or
				// BillToID. The local variable shadows the field but holds the same string.
				String customerId = getTruncatedCustomerID(account.getId());

				// customerExists also sets the customerExists and contactExists fields. When it
				// returns false, manageCustomer reads those fields and sends only the missing
				// parts. For example, a known customer without this contact gets just a new
				// CustomerContact.
				if (!customerExists(env, customerId, enterpriseCode, contact)) {
					manageCustomer(env, returnObjs, enterpriseCode);
				}
				// An opportunity already stored under this ID, enterprise and document type is
				// reused as it is. Only a missing one goes through manageOpportunity.
				if (!opportunityExists(env, opportunity.getId(), enterpriseCode, oppDocType)) {
					manageOpportunity(env, returnObjs, enterpriseCode, oppDocType, ownerId);
				}
				// createOrder runs on every run that reaches this point, whatever the two checks
				// above found. Customer and opportunity must exist first because the order refers
				// to the cached customer ID and to the opportunity ID.
				outDoc = createOrder(env, returnObjs, enterpriseCode, quoteDocType, oppDocType, ownerId);
			}

			// A void createOrder output is returned as null rather than as an empty document.
			if (YFCObject.isVoid(outDoc)) {
				return null;
			} else {
				return outDoc.getDocument();
			}
		} finally {
			cat.endTimer("createQuotes");
		}
	}

	/**
	 * Checks by reflection whether the generated Opportunity stub declares getCurrencyIsoCode. A
	 * missing or inaccessible method gives false, which selects the field lists without
	 * CurrencyIsoCode.
	 */
	protected boolean hasCurrecyFields() {

		try {
			Opportunity.class.getMethod("getCurrencyIsoCode");
			return true;
		} catch (SecurityException e) {
		} catch (NoSuchMethodException e) {
		}
		return false;
	}

	/**
	 * Get fields truncation constants
	 * 
	 * @return HashMap containing truncations length
	 */
	public static synchronized HashMap<String, Integer> getFieldlenMap() {
		// Fills the map on first use. The method is synchronized, so two threads cannot both see
		// size 0 and fill the shared static map at the same time.
		if (fieldlenMap.size() == 0) {
			initFieldMap();
		}
		return fieldlenMap;
	}

	/**
	 * Initialize the field truncation lengths in a hashmap
	 */
	protected static void initFieldMap() {
		// These are the only truncated fields. Keys must match the type strings passed to
		// getTruncatedString.
		fieldlenMap.put(OPPORTUNITY_NAME, new Integer(100));
		// Lengths are in characters. For example, a 60-character account name is cut to 50
		// wherever ACCOUNT_NAME is passed, including the Company attributes.
		fieldlenMap.put(ACCOUNT_NAME, new Integer(50));
		fieldlenMap.put(CITY, new Integer(35));
		fieldlenMap.put(LAST_NAME, new Integer(40));
		// This length applies to every AddressLineN that handleAddressLines writes, not only to
		// the first line.
		fieldlenMap.put(ADDRESS_LINE1, new Integer(70));
	}

	/**
	 * Does preliminary validation of the input data passed
	 * 
	 * @param enterpriseCode
	 * @param oppId
	 * @param oppDocType
	 * @param quoteDocType
	 * @param quotingHelperURL
	 * 
	 * @throws YFCException
	 */
	protected void validateInputAndProperties(String enterpriseCode, String oppId, String oppDocType,
			String quoteDocType, String quotingHelperURL) {
		// Checks run in a fixed order and the first void value throws. An input missing both
		// OpportunityID and SessionID therefore reports only the OpportunityID error. Each
		// exception carries the checked attribute for the caller.
		cat.beginTimer("validateInputAndProperties");
		try {
			if (YFCObject.isVoid(enterpriseCode)) {
				cat.error("Invalid Enterprise Code passed");
				YFCException ex = new YFCException(SFDCErrorCodes.SFDC_INVALID_ENTERPRISE_CODE);
				ex.setAttribute(ENTERPRISE_CODE, enterpriseCode);
				throw ex;
			}

			if (YFCObject.isVoid(oppId)) {
				cat.error("OpportunityID not found in Input");
				YFCException ex = new YFCException(SFDCErrorCodes.SFDC_INVALID_OPP_ID);
				ex.setAttribute(OPPORTUNITY_ID, oppId);
				throw ex;
			}

			// Reads the sessionId field, so createQuotes must copy SessionID into it before this
			// method is called.
			if (YFCObject.isVoid(sessionId)) {
				cat.error("SessionID not found in Input");
				YFCException ex = new YFCException(SFDCErrorCodes.SFDC_INVALID_SESSION_ID);
				ex.setAttribute("SessionID", sessionId);
				throw ex;
			}

			if (YFCObject.isVoid(oppDocType)) {
				cat.error("OpportunityDocType not found in Input");
				YFCException ex = new YFCException(SFDCErrorCodes.SFDC_INVALID_OPP_DOC_TYPE);
				ex.setAttribute("OpportunityDocType", oppDocType);
				throw ex;
			}

			if (YFCObject.isVoid(quoteDocType)) {
				cat.error("QuoteDocType not found in Input");
				YFCException ex = new YFCException(SFDCErrorCodes.SFDC_INVALID_QUOTE_DOC_TYPE);
				ex.setAttribute("QuoteDocType", quoteDocType);
				throw ex;
			}

			// A missing per-enterprise URL is reported with the SFDC_INVALID_USER_CREDENTIALS code
			// and the enterprise code as its attribute.
			if (YFCObject.isVoid(quotingHelperURL)) {
				cat.error("Webservices URL not configured for enterprise");
				YFCException ex = new YFCException(SFDCErrorCodes.SFDC_INVALID_USER_CREDENTIALS);
				ex.setAttribute(ENTERPRISE_CODE, enterpriseCode);
				throw ex;
			}
		} finally {
			cat.endTimer("validateInputAndProperties");
		}
	}

	/**
	 * Checks if a particular opportunity exists in SFS.
	 * 
	 * @param env
	 * @param oppId
	 * @param enterpriseCode
	 * @param oppDocType
	 * 
	 * @return true if it exists, false otherwise.
	 */
	protected boolean opportunityExists(YFSEnvironment env, String oppId, String enterpriseCode, String oppDocType) {
		cat.beginTimer("opportunityExists");
		try {
			// Searches by opportunity ID, enterprise and opportunity document type together.
			YFCDocument opplistInput = formOpportunityListInput(oppId, enterpriseCode, oppDocType);
			if (cat.isDebugEnabled()) {
				cat.debug("Input to getOpportunityList api :" + opplistInput.toString());
			}
			YFCDocument outDoc = invokeAPI(env, "getOpportunityList", opplistInput);
			// A void output and an output with no Opportunity element both count as missing, which
			// leads createQuotes to manageOpportunity.
			if (YFCObject.isVoid(outDoc)) {
				return false;
			}

			YFCElement outelem = outDoc.getDocumentElement();
			YFCNodeList<YFCElement> ellist = outelem.getElementsByTagName(OPPORTUNITY);
			if (ellist.getLength() <= 0) {
				return false;
			}
			return true;
		} finally {
			cat.endTimer("opportunityExists");
		}
	}

	/**
	 * Form the input document for invoking the getOpportunityList API
	 * 
	 * @param oppId
	 * @param enterpriseCode
	 * @param oppDocType
	 * 
	 * @return YFCDocument containing input doc for getOpportunityList
	 */
	protected YFCDocument formOpportunityListInput(String oppId, String enterpriseCode, String oppDocType) {
		YFCDocument inDoc = YFCDocument.createDocument(OPPORTUNITY);
		YFCElement input = inDoc.getDocumentElement();
		input.setAttribute(DOCUMENT_TYPE, oppDocType);
		input.setAttribute(ENTERPRISE_CODE, enterpriseCode);
		input.setAttribute(OPPORTUNITY_ID, oppId);

		// The Template child names OpportunityID and OpportunityKey as the output attributes,
		// which is enough for opportunityExists to count matches.
		YFCElement template = YFCDocument.getDocumentFor(
				"<Template><OpportunityList><Opportunity OpportunityID=\"\" OpportunityKey=\"\" /></OpportunityList></Template>")
				.getDocumentElement();
		YFCElement template2Elem = inDoc.importNode(template, true);
		input.appendChild(template2Elem);
		return inDoc;
	}

	/**
	 * Determine if the customer already exists in SFS
	 * 
	 * @param env
	 * @param customerId
	 * @param enterpriseCode
	 * @param contact
	 * 
	 * @return true if customer exists, false otherwise.
	 */
	protected boolean customerExists(YFSEnvironment env, String customerId, String enterpriseCode, Contact contact) {
		cat.beginTimer("customerExists");
		try {
			YFCDocument custlistInput = formCustomerListInput(customerId, enterpriseCode);
			if (cat.isDebugEnabled()) {
				cat.debug("Input to getCustomerList api :" + custlistInput.toString());
			}
			YFCDocument outDoc = invokeAPI(env, "getCustomerList", custlistInput);
			if (YFCObject.isVoid(outDoc)) {
				return false;
			}

			YFCElement outelem = outDoc.getDocumentElement();
			YFCNodeList<YFCElement> ellist = outelem.getElementsByTagName(CUSTOMER);
			if (ellist.getLength() <= 0) {
				return false;
			}

			// Only the first Customer element is examined, even if the list returned more than
			// one.
			Iterator<YFCElement> iter = ellist.iterator();
			if (!iter.hasNext()) {
				return false;
			}

			YFCElement customerElem = iter.next();
			// Set before the contact scan, so a customer found without the contact still leaves
			// customerExists true for formManageCustomerInput.
			customerExists = true;
			YFCNodeList<YFCElement> contactList = customerElem.getElementsByTagName("CustomerContact");
			// Compares each stored CustomerContactID with the remote contact ID. Any match sets
			// contactExists, and the loop keeps going after a match.
			for (YFCElement conElem : contactList) {
				if (YFCCommon.equals(conElem.getAttribute(CUSTOMER_CONTACT_ID), contact.getId())) {
					contactExists = true;
				}
			}
			// True only when both customer and contact are present. For example, a customer found
			// with contacts A and B while the remote contact is C returns false, with
			// customerExists true and contactExists false.
			return customerExists && contactExists;
		} finally {
			cat.endTimer("customerExists");
		}
	}

	/**
	 * Form the input document for invoking the getCustomerList API
	 * 
	 * @param customerId
	 * @param enterpriseCode
	 * 
	 * @return YFCDocument containing input doc for getCustomerList
	 */
	protected YFCDocument formCustomerListInput(String customerId, String enterpriseCode) {
		YFCDocument inDoc = YFCDocument.createDocument(CUSTOMER);
		YFCElement input = inDoc.getDocumentElement();
		input.setAttribute(CUSTOMER_ID, customerId);
		// The enterprise code is sent as CallingOrganizationCode. The template requests the
		// CustomerContactID values that customerExists matches against.
		input.setAttribute("CallingOrganizationCode", enterpriseCode);

		YFCElement template = YFCDocument.getDocumentFor(
				"<Template><CustomerList><Customer CustomerID=\"\" CustomerKey=\"\" ><CustomerContactList><CustomerContact CustomerContactID=\"\"  ></CustomerContact></CustomerContactList></Customer></CustomerList></Template>")
				.getDocumentElement();
		YFCElement template2Elem = inDoc.importNode(template, true);
		input.appendChild(template2Elem);
		return inDoc;
	}

	/**
	 * Create or modify a customer in SFS with information from SFDC
	 * 
	 * @param env
	 * @param returnObjs
	 * @param enterpriseCode
	 */
	protected void manageCustomer(YFSEnvironment env, SObject[] returnObjs, String enterpriseCode) {
		cat.beginTimer("manageCustomer");
		try {
			// The API output is ignored. Later steps refer to the customer by the cached ID, not
			// by anything returned here.
			YFCDocument customerInput = formManageCustomerInput(env, returnObjs, enterpriseCode);
			if (cat.isDebugEnabled()) {
				cat.debug("Input to manageCustomer api :" + customerInput.toString());
			}
			invokeAPI(env, "manageCustomer", customerInput);
		} finally {
			cat.endTimer("manageCustomer");
		}
	}

	/**
	 * Form the input document for invoking the manageCustomer API
	 * 
	 * @param env
	 * @param returnObjs
	 * @param enterpriseCode
	 * 
	 * @return YFCDocument containing input doc for manageCustomer
	 */
	protected YFCDocument formManageCustomerInput(YFSEnvironment env, SObject[] returnObjs, String enterpriseCode) {
		// Reads the account and contact by position and relies on validateWebserviceCall having
		// rejected nulls.
		Account account = (Account) returnObjs[1];
		Contact contact = (Contact) returnObjs[2];

		YFCDocument inDoc = YFCDocument.createDocument(CUSTOMER);
		YFCElement input = inDoc.getDocumentElement();
		// CustomerType and Status are fixed literals sent on every call, whether the customer is
		// new or already exists.
		input.setAttribute("CustomerType", "01");

		// The customer goes under the enterprise's CustomerMasterOrganizationCode, fetched through
		// a multiApi call each time this document is built. A void output leaves the organization
		// code null.
		String custOrgCode = determineMasterCustomerOrganization(env, enterpriseCode);
		input.setAttribute(ORGANIZATION_CODE, custOrgCode);

		// Returns the ID cached at the start of createQuotes, so this matches the CustomerID that
		// customerExists searched for.
		String customerId = getTruncatedCustomerID(account.getId());
		input.setAttribute(CUSTOMER_ID, customerId);
		input.setAttribute("Status", "10");

		// Adds a CustomerCurrencyList only when the account exposes a non-void currency.
		setCurrencyFromAccount(input, account);

		// Buyer organization and address data go only into a new customer. An existing customer
		// receives only the currency, the fixed attributes and possibly a contact.
		if (!customerExists) {
			YFCElement buyOrgElem = input.createChild("BuyerOrganization");
			buyOrgElem.setAttribute("PrimaryEnterpriseKey", enterpriseCode);
			buyOrgElem.setAttribute("OrganizationName", getTruncatedString(ACCOUNT_NAME, account.getName()));
			buyOrgElem.setAttribute("IsBuyer", "Y");

			YFCElement custAddlAddListElem = input.createChild(CUSTOMER_ADDITIONAL_ADDRESS_LIST);
			// The results are stored in the fields, so when they are true here, the
			// hasBillingAddress and hasShippingAddress calls in formCreateOrderInput return at
			// once.
			hasBillAddress = hasBillingAddress(account);
			hasShipAddress = hasShippingAddress(account);
			// If billing and shipping data differ, two addresses are written: billing is not the
			// default ship-to, and shipping is not the default bill-to. Equal data, or billing
			// alone, gives one billing address that is the default for every role. Shipping alone
			// gives one address that is the default bill-to and ship-to. With neither, the list
			// element stays empty.
			boolean sameAddress = hasSameAddress(account, hasBillAddress);
			if (hasBillAddress) {
				YFCElement billAddElem = custAddlAddListElem.createChild(CUSTOMER_ADDITIONAL_ADDRESS);
				if (hasShipAddress && !sameAddress) {
					billAddElem.setAttribute(IS_DEFAULT_SHIP_TO, "N");
				} else {
					billAddElem.setAttribute(IS_DEFAULT_SHIP_TO, "Y");
				}
				billAddElem.setAttribute(IS_DEFAULT_BILL_TO, "Y");
				billAddElem.setAttribute(IS_DEFAULT_SOLD_TO, "Y");
				billAddElem.setAttribute(IS_SOLD_TO, "Y");
				billAddElem.setAttribute(IS_SHIP_TO, "Y");
				billAddElem.setAttribute(IS_BILL_TO, "Y");

				YFCElement personInfo = billAddElem.createChild(PERSON_INFO);
				// The street text may hold several lines, and each is written as its own
				// AddressLineN attribute.
				handleAddressLines(personInfo, account.getBillingStreet());
				personInfo.setAttribute(CITY, getTruncatedString(CITY, account.getBillingCity()));
				// State, country and postal code are copied without truncation. Only City goes
				// through the length table.
				personInfo.setAttribute(STATE, account.getBillingState());
				personInfo.setAttribute(COUNTRY, account.getBillingCountry());
				personInfo.setAttribute(ZIP_CODE, account.getBillingPostalCode());
			}

			if (hasShipAddress && !sameAddress) {
				YFCElement shipAddElem = custAddlAddListElem.createChild(CUSTOMER_ADDITIONAL_ADDRESS);
				if (!hasBillAddress) {
					shipAddElem.setAttribute(IS_DEFAULT_BILL_TO, "Y");
				} else {
					shipAddElem.setAttribute(IS_DEFAULT_BILL_TO, "N");
				}
				shipAddElem.setAttribute(IS_DEFAULT_SHIP_TO, "Y");
				shipAddElem.setAttribute(IS_SHIP_TO, "Y");
				shipAddElem.setAttribute(IS_BILL_TO, "Y");

				YFCElement personInfo = shipAddElem.createChild(PERSON_INFO);
				handleAddressLines(personInfo, account.getShippingStreet());
				personInfo.setAttribute(CITY, getTruncatedString(CITY, account.getShippingCity()));
				personInfo.setAttribute(STATE, account.getShippingState());
				personInfo.setAttribute(COUNTRY, account.getShippingCountry());
				personInfo.setAttribute(ZIP_CODE, account.getShippingPostalCode());
			}
		}

		// Built whenever the contact is missing, including for a known customer. Its single
		// address is the default for every role, takes the contact's mailing fields, and uses the
		// truncated account name as Company.
		if (!contactExists) {
			YFCElement custContactList = input.createChild("CustomerContactList");
			YFCElement customerContact = custContactList.createChild("CustomerContact");
			customerContact.setAttribute(EMAIL_ID, contact.getEmail());
			customerContact.setAttribute(FIRST_NAME, contact.getFirstName());
			customerContact.setAttribute(CUSTOMER_CONTACT_ID, contact.getId());
			customerContact.setAttribute(DAY_PHONE, contact.getPhone());
			customerContact.setAttribute(LAST_NAME, getTruncatedString(LAST_NAME, contact.getLastName()));

			YFCElement custAddlAddlist = customerContact.createChild(CUSTOMER_ADDITIONAL_ADDRESS_LIST);
			YFCElement custAddlAdd = custAddlAddlist.createChild(CUSTOMER_ADDITIONAL_ADDRESS);
			custAddlAdd.setAttribute(IS_DEFAULT_SHIP_TO, "Y");
			custAddlAdd.setAttribute(IS_DEFAULT_BILL_TO, "Y");
			custAddlAdd.setAttribute(IS_DEFAULT_SOLD_TO, "Y");
			custAddlAdd.setAttribute(COMPANY, getTruncatedString(ACCOUNT_NAME, account.getName()));
			custAddlAdd.setAttribute(E_MAIL_ID, contact.getEmail());
			custAddlAdd.setAttribute(DAY_PHONE, contact.getPhone());
			custAddlAdd.setAttribute(IS_SHIP_TO, "Y");
			custAddlAdd.setAttribute(IS_BILL_TO, "Y");
			custAddlAdd.setAttribute(IS_SOLD_TO, "Y");

			YFCElement personInfo = custAddlAdd.createChild(PERSON_INFO);
			handleAddressLines(personInfo, contact.getMailingStreet());
			personInfo.setAttribute(CITY, getTruncatedString(CITY, contact.getMailingCity()));
			personInfo.setAttribute(STATE, contact.getMailingState());
			personInfo.setAttribute(COUNTRY, contact.getMailingCountry());
			personInfo.setAttribute(ZIP_CODE, contact.getMailingPostalCode());
			if (!YFCObject.isVoid(contact.getSalutation())) {
				personInfo.setAttribute("Title", contact.getSalutation());
			}
		}

		// The template requests only CustomerID and CustomerKey from the manageCustomer output.
		YFCElement template = YFCDocument.getDocumentFor("<Template><Customer CustomerID=\"\" CustomerKey=\"\" /></Template>")
				.getDocumentElement();
		YFCElement template2Elem = inDoc.importNode(template, true);
		input.appendChild(template2Elem);
		return inDoc;
	}

	/**
	 * Sets the currency from account information
	 * 
	 * @param input
	 *            -YFCElement for Customer
	 * @param account
	 */
	private void setCurrencyFromAccount(YFCElement input, Account account) {
		// A void currency, including the null returned when reflection fails, leaves the customer
		// without a CustomerCurrencyList.
		String currency = getCurrencyCodeForCustomer(account);

		if (!YFCObject.isVoid(currency)) {
			YFCElement currencyListElem = input.createChild("CustomerCurrencyList");
			YFCElement elem = currencyListElem.createChild("CustomerCurrency");
			elem.setAttribute("Currency", currency);
			elem.setAttribute("IsDefaultCurrency", "Y");
		}
	}

	/**
	 * Get currency information from Account object
	 * 
	 * @param account
	 * @return
	 */
	protected String getCurrencyCodeForCustomer(Account account) {
		String currency = null;
		Method fun;
		try {
			// Looks up the method on the runtime class of the account, so a stub generated without
			// CurrencyIsoCode yields null. Every reflection exception is logged at debug level and
			// swallowed, and the method returns null.
			fun = account.getClass().getMethod("getCurrencyIsoCode");
			currency = (String) fun.invoke(account);
		} catch (SecurityException e) {
			if (cat.isDebugEnabled()) {
				cat.debug("getCurrencyIsoCode not found on Opportunity object", e);
			}
		} catch (NoSuchMethodException e) {
			if (cat.isDebugEnabled()) {
				cat.debug("getCurrencyIsoCode not found on Opportunity object", e);
			}
		} catch (IllegalArgumentException e) {
			if (cat.isDebugEnabled()) {
				cat.debug("getCurrencyIsoCode not found on Opportunity object", e);
			}
		} catch (IllegalAccessException e) {
			if (cat.isDebugEnabled()) {
				cat.debug("getCurrencyIsoCode not found on Opportunity object", e);
			}
		} catch (InvocationTargetException e) {
			if (cat.isDebugEnabled()) {
				cat.debug("getCurrencyIsoCode not found on Opportunity object", e);
			}
		}
		return currency;
	}

	/**
	 * Determine the CustomerMasterOrganization to which the customer should be
	 * added to
	 * 
	 * @param env
	 * @param enterpriseCode
	 * 
	 * @return the CustomerMasterOrganizationCode of the enterprise
	 */
	protected String determineMasterCustomerOrganization(YFSEnvironment env, String enterpriseCode) {
		// The timer is named after getOrganizationHierarchy because that is the API wrapped inside
		// the multiApi request.
		cat.beginTimer("getOrganizationHierarchy");
		try {
			YFCDocument orgInput = formGetOrganizationInput(enterpriseCode);
			if (cat.isDebugEnabled()) {
				cat.debug("Input to multiApi api :" + orgInput.toString());
			}
			YFCDocument outDoc = invokeAPI(env, "multiApi", orgInput);
			return extractCustomerOrganization(outDoc);
		} finally {
			cat.endTimer("getOrganizationHierarchy");
		}
	}

	/**
	 * Extract the customer organization details from getOrganizationHierarchy
	 * output
	 * 
	 * @param outDoc
	 * 
	 * @return
	 */
	protected String extractCustomerOrganization(YFCDocument outDoc) {
		String toReturn = null;

		if (!YFCObject.isVoid(outDoc)) {
			YFCElement outElem = outDoc.getDocumentElement();
			YFCNodeList<YFCElement> list = outElem.getElementsByTagName("Organization");
			// Returns the CustomerMasterOrganizationCode of the first Organization element found
			// anywhere in the multiApi output.
			toReturn = list.item(0).getAttribute("CustomerMasterOrganizationCode");
		}

		return toReturn;
	}

	/**
	 * Form the multiApi input document for invoking the getOrganizationHierarchy
	 * API
	 * 
	 * @param enterpriseCode
	 * 
	 * @return YFCDocument containing the multiApi input
	 */
	protected YFCDocument formGetOrganizationInput(String enterpriseCode) {
		YFCDocument inDoc = YFCDocument.createDocument("MultiApi");
		YFCElement input = inDoc.getDocumentElement();

		// The structure is MultiApi, then API named getOrganizationHierarchy, then Input, then
		// Organization carrying the enterprise code.
		YFCElement apiElem = input.createChild("API");
		apiElem.setAttribute("Name", "getOrganizationHierarchy");
		YFCElement inputElement = apiElem.createChild("Input");

		YFCElement orgElem = inputElement.createChild("Organization");
		orgElem.setAttribute(ORGANIZATION_CODE, enterpriseCode);

		YFCElement template = YFCDocument
				.getDocumentFor(
						"<Template><Organization OrganizationCode=\"\" CustomerMasterOrganizationCode=\"\"/></Template>")
				.getDocumentElement();
		// The template is attached to the API element, next to Input, so it applies to the output
		// of that single inner call.
		YFCElement template2Elem = inDoc.importNode(template, true);
		apiElem.appendChild(template2Elem);
		return inDoc;
	}

	/**
	 * General purpose method to handle address lines. It breaks each line of the
	 * address and inserts them as attributes.
	 * 
	 * @param personInfo
	 * @param streetAddress
	 */
	protected void handleAddressLines(YFCElement personInfo, String streetAddress) {
		// Numbering starts at 1. For example, "12 Main St\nSuite 4" gives AddressLine1="12 Main
		// St" and AddressLine2="Suite 4", each cut to the ADDRESS_LINE1 length of 70.
		int counter = 1;
		String token = null;

		if (!YFCObject.isVoid(streetAddress)) {
			// StringTokenizer skips empty tokens, so a blank line between two lines does not use
			// up an AddressLine number. A void street adds no attributes at all.
			StringTokenizer st = new StringTokenizer(streetAddress, "\n");
			while (st.hasMoreTokens()) {
				token = st.nextToken();
				token = getTruncatedString(ADDRESS_LINE1, token);
				personInfo.setAttribute("AddressLine" + counter, token);
				counter++;
			}
		}
	}

	/**
	 * Create a truncated CustomerId in case the length of CustomerId exceeds the
	 * expected length in SFS
	 * 
	 * @param custId
	 * @return Allowable Customer Id
	 */
	protected String getTruncatedCustomerID(String custId) {
		// Caches the first ID it sees in the customerId field and returns that cached value on
		// every later call in the same createQuotes, whatever custId is passed. An 18-character
		// ID is cut to its first 15 characters. When the cache is empty, a null custId throws
		// NullPointerException at the length check.
		if (YFCObject.isVoid(customerId)) {
			customerId = custId;
			// An ID of 15 characters or fewer is cached whole.
			if (custId.length() > 15) {
				customerId = custId.substring(0, 15);
			}
		}
		return customerId;
	}

	/**
	 * Checks the Billing Address of the Account.
	 * 
	 * @param account
	 * @return
	 */
	protected boolean hasBillingAddress(Account account) {
		// A cached true is returned without reading the account. A false field means the check is
		// done again.
		if (hasBillAddress) {
			return hasBillAddress;
		}

		// Any one of the five billing fields being non-void counts as an address. For example, an
		// account with only BillingCountry set gives true.
		if (YFCObject.isVoid(account.getBillingCity()) && YFCObject.isVoid(account.getBillingCountry())
				&& YFCObject.isVoid(account.getBillingPostalCode()) && YFCObject.isVoid(account.getBillingState())
				&& YFCObject.isVoid(account.getBillingStreet())) {
			return false;
		}
		return true;
	}

	/**
	 * Checks if the Billing Address and Shipping Address of the account is one and
	 * the same.
	 * 
	 * @param account
	 * @param hasBillAddress
	 * @return
	 */
	protected boolean hasSameAddress(Account account, boolean hasBillAddress) {
		// The hasBillAddress parameter shadows the field. When it is false, the method returns
		// false without comparing, so a shipping-only account always gets its own address entry.
		// Otherwise all five billing and shipping pairs must match.
		if (hasBillAddress && YFCCommon.equals(account.getBillingCity(), account.getShippingCity())
				&& YFCCommon.equals(account.getBillingCountry(), account.getShippingCountry())
				&& YFCCommon.equals(account.getBillingPostalCode(), account.getShippingPostalCode())
				&& YFCCommon.equals(account.getBillingState(), account.getShippingState())
				&& YFCCommon.equals(account.getBillingStreet(), account.getShippingStreet())) {
			return true;
		}
		return false;
	}

	/**
	 * Checks the Shipping Address of the Account.
	 * 
	 * @param account
	 * @return
	 */
	protected boolean hasShippingAddress(Account account) {
		// Mirrors hasBillingAddress: a cached true is returned at once, and otherwise any non-void
		// shipping field counts as an address.
		if (hasShipAddress) {
			return hasShipAddress;
		}

		if (YFCObject.isVoid(account.getShippingCity()) && YFCObject.isVoid(account.getShippingCountry())
				&& YFCObject.isVoid(account.getShippingPostalCode()) && YFCObject.isVoid(account.getShippingState())
				&& YFCObject.isVoid(account.getShippingStreet())) {
			return false;
		}

		return true;
	}

	/**
	 * Create a Quote in SFS
	 * 
	 * @param env
	 * @param returnObjs
	 * @param enterpriseCode
	 * @param quoteDocType
	 * @param oppDocType
	 * @param ownerId
	 * @return
	 */
	protected YFCDocument createOrder(YFSEnvironment env, SObject[] returnObjs, String enterpriseCode,
			String quoteDocType, String oppDocType, String ownerId) {
		cat.beginTimer("createOrder");
		try {
			YFCDocument orderInput = formCreateOrderInput(env, returnObjs, enterpriseCode, quoteDocType, oppDocType,
					ownerId);
			if (cat.isDebugEnabled()) {
				cat.debug("Input to createOrder api :" + orderInput.toString());
			}
			// The createOrder output, limited by the OrderHeaderKey template, is what createQuotes
			// returns to its caller.
			return invokeAPI(env, "createOrder", orderInput);
		} finally {
			cat.endTimer("createOrder");
		}
	}

	/**
	 * Form the input document for invoking the createOrder API
	 * 
	 * @param env
	 * @param sfdcObjects
	 * @param enterpriseCode
	 * @param quoteDocType
	 * @param oppDocType
	 * @param ownerId
	 * 
	 * @return YFCDocument containing the details of the quote
	 */
	protected YFCDocument formCreateOrderInput(YFSEnvironment env, SObject[] sfdcObjects, String enterpriseCode,
			String quoteDocType, String oppDocType, String ownerId) {
		Opportunity opportunity = (Opportunity) sfdcObjects[0];
		Account account = (Account) sfdcObjects[1];
		Contact contact = (Contact) sfdcObjects[2];

		YFCDocument inDoc = YFCDocument.createDocument("Order");
		YFCElement input = inDoc.getDocumentElement();
		input.setAttribute(ENTERPRISE_CODE, enterpriseCode);
		input.setAttribute(DOCUMENT_TYPE, quoteDocType);
		// OrderName is the opportunity name cut to 100 characters.
		input.setAttribute("OrderName", getTruncatedString(OPPORTUNITY_NAME, opportunity.getName()));

		// BillToID is the cached ID, which links the quote to the customer found or created
		// earlier in the run.
		String customerId = getTruncatedCustomerID(account.getId());
		input.setAttribute("BillToID", customerId);
		input.setAttribute("EntryType", "Field Sales");
		if (!YFCObject.isVoid(ownerId)) {
			input.setAttribute("EnteredBy", ownerId);
		}
		// Non-null on the createQuotes path, because validateWebserviceCall has already rejected a
		// null contact. The contact's mailing fields are read below without this check.
		if (contact != null) {
			input.setAttribute(CUSTOMER_CONTACT_ID, contact.getId());
		}
		// The Opportunity child links the quote to the opportunity by ID, enterprise and
		// opportunity document type.
		YFCElement oportunityElem = input.createChild(OPPORTUNITY);
		oportunityElem.setAttribute(OPPORTUNITY_ID, opportunity.getId());
		oportunityElem.setAttribute(ENTERPRISE_CODE, enterpriseCode);
		oportunityElem.setAttribute(DOCUMENT_TYPE, oppDocType);

		// PriceInfo is added only when the opportunity stub exposes a non-void currency.
		String currency = getCurrencyCodeForQuote(opportunity);

		if (!YFCObject.isVoid(currency)) {
			YFCElement priceinfoElem = input.createChild("PriceInfo");
			priceinfoElem.setAttribute("Currency", currency);
		}

		// The buyer contact address sits under the Opportunity element and is always taken from
		// the contact's mailing fields.
		YFCElement address = oportunityElem.createChild(BUYER_CONTACT_ADDRESS);
		handleAddressLines(address, contact.getMailingStreet());
		address.setAttribute(CITY, getTruncatedString(CITY, contact.getMailingCity()));
		address.setAttribute(COUNTRY, contact.getMailingCountry());
		address.setAttribute(STATE, contact.getMailingState());
		address.setAttribute(ZIP_CODE, contact.getMailingPostalCode());

		YFCElement personInfoBillElem = input.createChild("PersonInfoBillTo");
		// Bill-to uses the account's billing data when any billing field is set, and otherwise the
		// contact's mailing data through setDefaultAddressLines. Names always come from the
		// contact and Company from the account.
		if (hasBillingAddress(account)) {
			handleAddressLines(personInfoBillElem, account.getBillingStreet());

			personInfoBillElem.setAttribute(CITY, getTruncatedString(CITY, account.getBillingCity()));
			personInfoBillElem.setAttribute(COUNTRY, account.getBillingCountry());
			personInfoBillElem.setAttribute(STATE, account.getBillingState());
			personInfoBillElem.setAttribute(ZIP_CODE, account.getBillingPostalCode());
			personInfoBillElem.setAttribute(FIRST_NAME, contact.getFirstName());
			personInfoBillElem.setAttribute(LAST_NAME, getTruncatedString(LAST_NAME, contact.getLastName()));
			personInfoBillElem.setAttribute(COMPANY, getTruncatedString(ACCOUNT_NAME, account.getName()));
		} else {
			setDefaultAddressLines(account, contact, personInfoBillElem);
		}

		YFCElement personInfoShipToElem = input.createChild("PersonInfoShipTo");
		// Same rule as bill-to, using the account's shipping fields.
		if (hasShippingAddress(account)) {
			handleAddressLines(personInfoShipToElem, account.getShippingStreet());

			personInfoShipToElem.setAttribute(CITY, getTruncatedString(CITY, account.getShippingCity()));
			personInfoShipToElem.setAttribute(COUNTRY, account.getShippingCountry());
			personInfoShipToElem.setAttribute(STATE, account.getShippingState());
			personInfoShipToElem.setAttribute(ZIP_CODE, account.getShippingPostalCode());
			personInfoShipToElem.setAttribute(FIRST_NAME, contact.getFirstName());
			personInfoShipToElem.setAttribute(LAST_NAME, getTruncatedString(LAST_NAME, contact.getLastName()));
			personInfoShipToElem.setAttribute(COMPANY, getTruncatedString(ACCOUNT_NAME, account.getName()));
		} else {
			setDefaultAddressLines(account, contact, personInfoShipToElem);
		}

		YFCElement personInfoSoldToElem = input.createChild("PersonInfoSoldTo");
		// Sold-to always takes the contact's mailing address, whatever the account holds.
		setDefaultAddressLines(account, contact, personInfoSoldToElem);

		YFCElement template = YFCDocument.getDocumentFor("<Template><Order OrderHeaderKey=\"\" /></Template>")
				.getDocumentElement();
		YFCElement template2Elem = inDoc.importNode(template, true);
		input.appendChild(template2Elem);
		return inDoc;
	}

	/**
	 * Sets the default AddressLines
	 * 
	 * @param account
	 * @param contact
	 * @param personInfoElem
	 */
	protected void setDefaultAddressLines(Account account, Contact contact, YFCElement personInfoElem) {
		// Fills the element entirely from the contact's mailing address and name, with the
		// truncated account name as Company. Every bill-to, ship-to and sold-to block therefore
		// gets the same attribute set, whichever source is used.
		handleAddressLines(personInfoElem, contact.getMailingStreet());
		personInfoElem.setAttribute(CITY, getTruncatedString(CITY, contact.getMailingCity()));
		personInfoElem.setAttribute(COUNTRY, contact.getMailingCountry());
		personInfoElem.setAttribute(STATE, contact.getMailingState());
		personInfoElem.setAttribute(ZIP_CODE, contact.getMailingPostalCode());
		personInfoElem.setAttribute(FIRST_NAME, contact.getFirstName());
		personInfoElem.setAttribute(LAST_NAME, getTruncatedString(LAST_NAME, contact.getLastName()));
		personInfoElem.setAttribute(COMPANY, getTruncatedString(ACCOUNT_NAME, account.getName()));
	}

	/**
	 * Get currency information from Opportunity object
	 * 
	 * @param opportunity
	 * @return
	 */
	protected String getCurrencyCodeForQuote(Opportunity opportunity) {
		String currency = null;
		Method fun;
		try {
			// Same reflective lookup as getCurrencyCodeForCustomer but on the opportunity. A null
			// result leaves PriceInfo out of the order.
			fun = opportunity.getClass().getMethod("getCurrencyIsoCode");
			currency = (String) fun.invoke(opportunity);
		} catch (SecurityException e) {
			if (cat.isDebugEnabled()) {
				cat.debug("getCurrencyIsoCode not found on Opportunity object", e);
			}
		} catch (NoSuchMethodException e) {
			if (cat.isDebugEnabled()) {
				cat.debug("getCurrencyIsoCode not found on Opportunity object", e);
			}
		} catch (IllegalArgumentException e) {
			if (cat.isDebugEnabled()) {
				cat.debug("getCurrencyIsoCode not found on Opportunity object", e);
			}
		} catch (IllegalAccessException e) {
			if (cat.isDebugEnabled()) {
				cat.debug("getCurrencyIsoCode not found on Opportunity object", e);
			}
		} catch (InvocationTargetException e) {
			if (cat.isDebugEnabled()) {
				cat.debug("getCurrencyIsoCode not found on Opportunity object", e);
			}
		}
		return currency;
	}

	/**
	 * Create or Modify an Opportunity in SFS
	 * 
	 * @param env
	 * @param sfdcObjects
	 * @param enterpriseCode
	 * @param oppDocType
	 * @param ownerId
	 */
	protected void manageOpportunity(YFSEnvironment env, SObject[] sfdcObjects, String enterpriseCode,
			String oppDocType, String ownerId) {
		cat.beginTimer("manageOpportunity");
		try {
			// The manageOpportunity output is ignored. The order refers to the opportunity by its
			// ID only.
			YFCDocument opportunityInput = formManageOpportunityInput(sfdcObjects, enterpriseCode, oppDocType, ownerId);
			if (cat.isDebugEnabled()) {
				cat.debug("Input to manageOpportunity api :" + opportunityInput.toString());
			}
			invokeAPI(env, "manageOpportunity", opportunityInput);
		} finally {
			cat.endTimer("manageOpportunity");
		}
	}

	/**
	 * Invoke the API
	 * 
	 * @param env
	 * @param sApiName
	 * @param inDoc
	 * 
	 * @return YFCDocument Object to be returned
	 */
	protected YFCDocument invokeAPI(YFSEnvironment env, String sApiName, YFCDocument inDoc) {

		cat.beginTimer("invokeAPI:" + sApiName);
		try {
			// The API handle is fetched from the factory on every call.
			YIFApi oApi = YIFClientFactory.getInstance().getApi();
			Document outDoc = oApi.invoke(env, sApiName, inDoc.getDocument());

			// A null DOM output becomes null, which the existence checks treat as not found.
			return (!(YFCObject.isNull(outDoc))) ? YFCDocument.getDocumentFor(outDoc) : null;

		} catch (YFSException yfsEx) {
			// Platform exceptions are rewrapped with their error code kept. A YFCException passes
			// through unchanged, so codes set by this class reach the caller. Any other exception
			// is wrapped without a code.
			throw new YFCException(yfsEx, yfsEx.getErrorCode());
		} catch (YFCException yfcEx) {
			throw yfcEx;
		} catch (Exception ex) {
			throw new YFCException(ex);
		} finally {
			cat.endTimer("invokeAPI:" + sApiName);
		}
	}

	/**
	 * Form the input document for invoking the manageOpportunity API
	 * 
	 * @param sfdcObjects
	 * @param enterpriseCode
	 * @param oppDocType
	 * @param ownerId
	 * 
	 * @return YFCDocument containing the details of the opportunity
	 */
	protected YFCDocument formManageOpportunityInput(SObject[] sfdcObjects, String enterpriseCode, String oppDocType,
			String ownerId) {
		Opportunity opportunity = (Opportunity) sfdcObjects[0];
		Account account = (Account) sfdcObjects[1];
		Contact contact = (Contact) sfdcObjects[2];

		YFCDocument inDoc = YFCDocument.createDocument(OPPORTUNITY);
		YFCElement input = inDoc.getDocumentElement();
		input.setAttribute(OPPORTUNITY_ID, opportunity.getId());
		input.setAttribute(ENTERPRISE_CODE, enterpriseCode);
		input.setAttribute(DOCUMENT_TYPE, oppDocType);
		// The opportunity name is cut to 100 characters, the same as OrderName on the quote.
		input.setAttribute(OPPORTUNITY_NAME, getTruncatedString(OPPORTUNITY_NAME, opportunity.getName()));
		// The cache is already filled from the account record at this point, so this returns that
		// value and the opportunity's AccountId argument is not read.
		String customerId = getTruncatedCustomerID(opportunity.getAccountId());
		input.setAttribute("BillToID", customerId);
		if (!YFCObject.isVoid(ownerId)) {
			input.setAttribute("OwnerUserID", ownerId);
		}

		// The buyer contact address here also carries email and phone, which
		// validateWebserviceCall has required to be non-void.
		if (contact != null) {
			input.setAttribute(CUSTOMER_CONTACT_ID, contact.getId());

			YFCElement address = input.createChild(BUYER_CONTACT_ADDRESS);
			handleAddressLines(address, contact.getMailingStreet());
			address.setAttribute(CITY, getTruncatedString(CITY, contact.getMailingCity()));
			address.setAttribute(COUNTRY, contact.getMailingCountry());
			address.setAttribute(STATE, contact.getMailingState());
			address.setAttribute(ZIP_CODE, contact.getMailingPostalCode());
			address.setAttribute(COMPANY, getTruncatedString(ACCOUNT_NAME, account.getName()));
			address.setAttribute(E_MAIL_ID, contact.getEmail());
			address.setAttribute(DAY_PHONE, contact.getPhone());
			address.setAttribute(FIRST_NAME, contact.getFirstName());
			address.setAttribute(LAST_NAME, getTruncatedString(LAST_NAME, contact.getLastName()));
		}

		YFCElement template2Elem;
		YFCElement template = YFCDocument
				.getDocumentFor("<Template><Opportunity OpportunityKey=\"\" OpportunityID=\"\" /></Template>")
				.getDocumentElement();
		// The template requests only OpportunityKey and OpportunityID from the manageOpportunity
		// output.
		template2Elem = inDoc.importNode(template, true);
		input.appendChild(template2Elem);
		return inDoc;
	}

	/**
	 * Generic Method for getting truncated string
	 * 
	 * @param type
	 * @param value
	 * 
	 * @return
	 */
	protected String getTruncatedString(String type, String value) {
		// A void value becomes "" rather than null, so truncated attributes are written as empty
		// strings when the source field is empty.
		if (YFCObject.isVoid(value)) {
			return "";
		}
		Integer length = getFieldlenMap().get(type);
		// A type missing from the table is returned unchanged. For example, passing "Email" leaves
		// any value as it is.
		if (YFCObject.isVoid(length)) {
			return value;
		}
		// Example: a 45-character city with CITY's limit of 35 keeps its first 35 characters,
		// while a 35-character city is unchanged.
		if (value.length() > length) {
			value = value.substring(0, length);
		}
		return value;
	}

	/**
	 * Validations related to data received from Webservice call. Mostly checks for
	 * errors.
	 * 
	 * @param returnObjs
	 * @param oppId
	 */
	protected void validateWebserviceCall(SObject[] returnObjs, String oppId) {
		// Checks run in order: opportunity, account, contact, then the contact's email and phone.
		// The first failure throws with the opportunity ID attached.
		Opportunity opportunity = (Opportunity) returnObjs[0];

		if (opportunity == null) {
			cat.error("Unable to retrieve opportunity information from SFDC");
			YFCException ex = new YFCException(SFDCErrorCodes.SFDC_RETRIVE_OPP_FAILED);
			ex.setAttribute(OPPORTUNITY_ID, oppId);
			throw ex;
		}

		Account account = (Account) returnObjs[1];
		if (account == null) {
			cat.error("Unable to retrieve Account information from SFDC");
			YFCException ex = new YFCException(SFDCErrorCodes.SFDC_RETRIVE_ACC_FAILED);
			ex.setAttribute(OPPORTUNITY_ID, oppId);
			throw ex;
		}

		Contact contact = (Contact) returnObjs[2];
		if (contact == null) {
			cat.error("Unable to retrieve Primary Contact information from SFDC");
			YFCException ex = new YFCException(SFDCErrorCodes.SFDC_RETRIVE_PRIM_CONTACT_FAILED);
			ex.setAttribute(OPPORTUNITY_ID, oppId);
			throw ex;
		}

		// Either value being void fails the check, and the exception carries both values so the
		// caller can see which one is missing.
		if ((YFCObject.isVoid(contact.getEmail())) || (YFCObject.isVoid(contact.getPhone()))) {
			cat.error("Email/Phone not configured for primary contact in SFDC.");
			YFCException ex = new YFCException(SFDCErrorCodes.SFDC_EMAIL_PHONE_NOT_FOUND);
			ex.setAttribute(OPPORTUNITY_ID, oppId);
			ex.setAttribute("Email", contact.getEmail());
			ex.setAttribute("Phone", contact.getPhone());
			throw ex;
		}
	}

	/**
	 * Use an existing SessionID to establish connection to SalesForce.com through
	 * the API for SciQuotingHelper
	 * 
	 * @param url
	 * 
	 * @return
	 */
	protected boolean useExistingSessionHC(String url) {
		cat.beginTimer("useExistingSessionHC");
		try {
			try {
				// A new stub is built on every call and replaces any binding from an earlier run.
				quotingHelperBinding = (SciQuotingHelperBindingStub) new SciQuotingHelperServiceLocator()
						.getSciQuotingHelper();
			} catch (ServiceException e) {
				cat.error("Unable to establish connection.", e);
				throw new YFCException(SFDCErrorCodes.SFDC_COMMUNICATION_FAILURE);
			}
			// The timeout is given in milliseconds: 60 * 1000 is 60 seconds per remote call.
			quotingHelperBinding.setTimeout(60 * 1000);
			// add the session ID as a SOAP header to our API requests
			SessionHeader sh = new SessionHeader();
			// The session ID is sent as a SOAP header in the service's namespace, so requests run
			// under the caller's existing session rather than a new login.
			sh.setSessionId(sessionId);
			quotingHelperBinding.setHeader(
					new SciQuotingHelperServiceLocator().getServiceName().getNamespaceURI(), "SessionHeader", sh);
			// The endpoint is replaced by the per-enterprise URL from createQuotes, so each
			// enterprise can point at its own service address.
			quotingHelperBinding._setProperty(javax.xml.rpc.Stub.ENDPOINT_ADDRESS_PROPERTY, url);
			// Returns true on every path that does not throw.
			return true;
		} finally {
			cat.endTimer("useExistingSessionHC");
		}
	}

}

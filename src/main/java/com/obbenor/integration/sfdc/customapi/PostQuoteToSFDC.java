package com.obbenor.integration.sfdc.customapi;

import com.sforce.soap.partner.AllowFieldTruncationHeader;
import com.sforce.soap.partner.LoginResult;
import com.sforce.soap.partner.SforceServiceLocator;
import com.sforce.soap.partner.SoapBindingStub;
import com.sforce.soap.partner.fault.ExceptionCode;
import com.sforce.soap.partner.fault.LoginFault;
import com.sforce.soap.schemas._class.scpq.SciQuotingHelper.SciQuotingHelperBindingStub;
import com.sforce.soap.schemas._class.scpq.SciQuotingHelper.SciQuotingHelperServiceLocator;
import com.sforce.soap.schemas._class.scpq.SciQuotingHelper.Scpq__PrimaryQuoteLine__c;
import com.sforce.soap.schemas._class.scpq.SciQuotingHelper.Scpq__SciQuote__c;
import com.sforce.soap.schemas._class.scpq.SciQuotingHelper.SessionHeader;
import com.yantra.interop.japi.YIFApi;
import com.yantra.interop.japi.YIFClientFactory;
import com.yantra.ycp.core.YCPContext;
import com.yantra.yfc.core.YFCObject;
import com.yantra.yfc.dom.YFCDocument;
import com.yantra.yfc.dom.YFCElement;
import com.yantra.yfc.dom.YFCNodeList;
import com.yantra.yfc.log.YFCLogCategory;
import com.yantra.yfc.log.YFCLogUtil;
import com.yantra.yfc.util.YFCDate;
import com.yantra.yfc.util.YFCException;
import com.yantra.yfs.core.YFSSystem;
import com.yantra.yfs.japi.YFSEnvironment;
import com.yantra.yfs.japi.YFSException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.rpc.ServiceException;

import org.w3c.dom.Document;

/**
 * 
 * <p>
 * PostQuoteToSFDC is a custom API that invokes SFDC's Web Service API to
 * create/update quote and quote lines in SFDC.
 * </p>
 * 
 */
public class PostQuoteToSFDC {

	/**
	 * Log utility object.
	 */
	private YFCLogCategory cat = YFCLogCategory
			.instance(PostQuoteToSFDC.class);
	

	/**
	 * Quoting Helper binding properties
	 */
	protected SciQuotingHelperBindingStub quotingHelperBinding;
	/**
	 * SFDC parner binding properties
	 */
	protected SoapBindingStub partnerBinding;
	
	/**
	 * The OrderLine Type configured in the rules for the line for which the information on the quote should not be replicated.
	 */
	protected String recomLineType=null;
	
	String enterpriseCode=null;
	String quoteDocType=null;
	
	YFSEnvironment enviroment=null;
	
	YFCElementComparator comparator = new YFCElementComparator();
	
	/**
	 * Sorted by PrimeLineNo through the comparator, so quote line numbers follow the order's line
	 * order. Two lines with the same PrimeLineNo count as equal, and only the first one added is
	 * kept.
	 */
	Set<YFCElement> topLevelParentSet = new TreeSet<YFCElement>(comparator);
	
	/**
	 * Keyed by the parent's OrderLineKey. This map, the set above and currentLineNo are reset
	 * by getPrimaryQuoteLines for each quote.
	 */
	Map<String, TreeSet<YFCElement>> orderLineKeyToChildElementSet = new HashMap<String, TreeSet<YFCElement>>();
	
	/**
	 * Quote line numbers start at 1 and are used up only by lines that are actually built.
	 */
	int currentLineNo=1;

	/**
	 * This is the entry point method to this class. 
	 * This method determines whether the quote is being sent as Primary
	 * quote. If it is primary quote the quote line information is sent
	 * along with the header.
	 *
	 * @param env YFSEnvironment object.
	 * @param indoc
	 *            Document object containing quote information.
	 * @return Document like the input document.
	 */
	public Document manageQuotes(YFSEnvironment env, Document indoc)
			throws Exception {
		boolean isPrimaryQuote=false;
		boolean forceUpdate=false;
		// Create list of primary quotelines
		Scpq__PrimaryQuoteLine__c[] quoteLines = null;
		
		YFCDocument inDoc = YFCDocument.getDocumentFor(indoc);
		
		if (!YFCObject.isNull(inDoc)) {
			if (YFCLogUtil.isVerboseEnabled()) {
				cat.verbose(" The Input document to the manageQuotes API : "
						+ inDoc.getString());
			}
			cat.beginTimer("manageQuotes");
			
			YFCElement inputElem = inDoc.getDocumentElement();
			YFCElement oppElem=inputElem.getChildElement("Opportunity");
			if ((YFCObject.isNull(oppElem))) {
				if (cat.isVerboseEnabled()) {
					cat.debug("Opportunity element is null");
				}
				YFCException ex = new YFCException(SFDCErrorCodes.SFDC_MANDATORY_MISSING);
				ex.setAttribute("Element", "Opportunity");
				throw ex;
			}

			// These three fields must be set before the lines are built, because the recursive
			// line builder reads them to fetch the recommended line type rule.
			enviroment=env;
			enterpriseCode=inputElem.getAttribute("EnterpriseCode");
			if (YFCObject.isVoid(enterpriseCode)) {
				cat.error("EnterpriseCode not found in the Order element");
				YFCException ex = new YFCException(SFDCErrorCodes.SFDC_MANDATORY_MISSING);
				ex.setAttribute("EnterpriseCode", enterpriseCode);
				throw ex;
			}

			quoteDocType=inputElem.getAttribute("DocumentType");
			if (YFCObject.isVoid(quoteDocType)) {
				cat.error("DocumentType not found in the Order element");
				YFCException ex = new YFCException(SFDCErrorCodes.SFDC_MANDATORY_MISSING);
				ex.setAttribute("DocumentType", quoteDocType);
				throw ex;
			}

			// Credentials and endpoint are set per enterprise; for enterprise code ABC the user id
			// comes from ycd.sfdc.ABC.userid. All three must be set, or SFDC0006 is thrown.
			String userName=YFSSystem.getProperty("ycd.sfdc." + enterpriseCode+".userid");
			String password=YFSSystem.getProperty("ycd.sfdc." + enterpriseCode+".password");
			String quotingHelperURL=YFSSystem.getProperty("ycd.sfdc." + enterpriseCode+".url");
			
			if (YFCObject.isVoid(userName) || YFCObject.isVoid(password) || YFCObject.isVoid(quotingHelperURL)) {
				cat.error("User credentials not configured");
				throw new YFCException(SFDCErrorCodes.SFDC_INVALID_USER_CREDENTIALS);
			}
			
			String pQuoteKey=oppElem.getAttribute("PrimaryQuoteKey");
			String orderHeaderKey=inputElem.getAttribute("OrderHeaderKey");
			if (YFCObject.isVoid(pQuoteKey) || YFCObject.isVoid(orderHeaderKey)  ) {
				cat.error("error trying to fetch the PrimaryQuoteKey and OrderHeaderKey from the xml: PrimaryQuoteKey= " + pQuoteKey + " OrderHeaderKey= "+orderHeaderKey);
				YFCException ex = new YFCException(SFDCErrorCodes.SFDC_MANDATORY_MISSING);
				ex.setAttribute("Element:Order", orderHeaderKey);
				ex.setAttribute("Element:Order:Opportunity", pQuoteKey);
				throw ex;
			}
			String status = inputElem.getAttribute("MinOrderStatus");
			// This is a prefix match on MinOrderStatus: any status that begins with either code
			// sets forceUpdate, which is passed on to the upsert.
			if(!YFCObject.isVoid(status)&&(status.startsWith("1500")||status.startsWith("1300"))){
				forceUpdate=true;
			}
			// The quote is primary only when the opportunity's PrimaryQuoteKey names this very
			// order.
			if(orderHeaderKey.equals(pQuoteKey)){
				isPrimaryQuote=true;
			}
			// Create the quote object
			Scpq__SciQuote__c quote = createQuote(env, inputElem, isPrimaryQuote);
			// The quote and its lines are both built before the login, so bad input data fails
			// before any call to the service. Lines are built only for the primary quote;
			// otherwise null is sent as the line array.
			if(isPrimaryQuote) quoteLines = getPrimaryQuoteLines(inputElem);
			cat.beginTimer("login");
			String sessionId = login(userName, password);
			cat.endTimer("login");
			// With no session id nothing is upserted, and the input is still returned without an
			// error.
			if (!YFCObject.isVoid(sessionId)) {
				cat.beginTimer("upsertQuote");
				initSCIQuotingHelperBindingStub(sessionId,quotingHelperURL);
				quotingHelperBinding.upsertQuoteAndPrimaryQuoteLines(quote, forceUpdate,
						quoteLines);
				cat.endTimer("upsertQuote");
			}
			cat.endTimer("manageQuotes");
		}
		// The input document is always returned unchanged; the work done here shows only on the
		// SFDC side.
		return indoc;
	}
	
	/**
	 * This method is used to get the line type for which the information
	 * on the quote should not be replicated.
	 * 
	 * @param env
	 *            YFSEnvironment object
	 * @param enterpriseCode
	 *            enterpriseCode from the document
	 * @param quoteDocType
	 *            DocumentType from the document
	 * @return String - the RuleSetValue of the configured rule
	 */
	protected String getConfiguredRecommendedLineType(YFSEnvironment env,
			String enterpriseCode, String quoteDocType) {
		cat.beginTimer("getConfiguredRecommendedLineType");
		YFCDocument orderInput = formRuleListInput(env, enterpriseCode, quoteDocType);
		YFCDocument outDoc = invokeAPI(env, "getRuleDetails", orderInput);
		cat.endTimer("getConfiguredRecommendedLineType");
		return extractRuleListOutput(outDoc);
	}

	
	/**
	 * This method will read the rule value from the getRuleDetails api output
	 * 
	 * @param outDoc.
	 * @return String
	 */
	private String extractRuleListOutput(YFCDocument outDoc){
		YFCElement outElem = outDoc.getDocumentElement();
		return outElem.getAttribute("RuleSetValue");
	}
	
	/**
	 * This method will form the input for the getRuleDetails api call
	 * 
	 * @param env.
	 * @param enterpriseCode.
	 * @param quoteDocType.
	 * @return YFCDocument
	 */
	private YFCDocument formRuleListInput(YFSEnvironment env, String enterpriseCode,
			String quoteDocType) {
		YFCDocument inDoc = YFCDocument.createDocument("Rules");
		YFCElement input = inDoc.getDocumentElement();
		input.setAttribute("CallingOrganizationCode", enterpriseCode);
		input.setAttribute("DocumentType", quoteDocType);
		// The rule read is ORDER_LINE_TYPE_FOR_RECOMMENDED_ITEMS for the given organization and
		// document type.
		input.setAttribute("RuleSetFieldName", "ORDER_LINE_TYPE_FOR_RECOMMENDED_ITEMS");
			
		// Now append template to this 
		YFCElement template = YFCDocument
				.getDocumentFor(
						"<Template><RulesList><Rules DocumentType=\"\" OrganizationCode=\"\" RuleSetFieldName=\"\" RuleSetValue=\"\"/></RulesList></Template>")
				.getDocumentElement();
		// The template limits the getRuleDetails output to the four attributes listed.
		// RuleSetValue is then read from the root element of that output.
		YFCElement importedTemplate = inDoc.importNode(template,
				true);
		input.appendChild(importedTemplate);

		return inDoc;
	}


	
	/**
	 * <p> This method is used to invoke any IYFApi interface APIs internally. </p>
	 * @param env
	 * @param sApiName
	 * @param inDoc
	 * @return YFCDocument
	 * @throws YFCException
	 */
	private YFCDocument invokeAPI(YFSEnvironment env, String sApiName, YFCDocument inDoc) {
		try {
			YIFApi oApi = YIFClientFactory.getInstance().getApi();
			Document outDoc = oApi.invoke(env, sApiName, inDoc.getDocument());
			return (YFCObject.isNull(outDoc))?null:YFCDocument.getDocumentFor(outDoc);
		} catch(YFSException yfsEx) {
			// The platform error code is kept when rewrapping, and YFCExceptions pass through
			// unchanged.
			throw new YFCException(yfsEx, yfsEx.getErrorCode());
		} catch(YFCException yfcEx) {
			throw yfcEx;
		} catch(Exception ex) {
			throw new YFCException(ex);
		}
	}
	
	/**
	 * This method is responsible for creating the Quoting Helper stub with the
	 * given session id and url. It also sets other
	 * properties of Quoting Helper stub like timeout values, header details
	 * etc...
	 * 
	 * @param sessionId
	 *            session id from the login.
	 * @param url
	 *            endpoint address of the Quoting Helper service.
	 * @return boolean - true if the stub is created.
	 */
	protected boolean initSCIQuotingHelperBindingStub(String sessionId,String url) {
		try {
			quotingHelperBinding = (SciQuotingHelperBindingStub) new SciQuotingHelperServiceLocator()
					.getSciQuotingHelper();
		} catch (ServiceException e) {
			cat.error("Unable to establish connection.", e);
			throw new YFCException(SFDCErrorCodes.SFDC_COMMUNICATION_FAILURE);
		}
		// 60000 ms gives a 60 second timeout for each call on this stub.
		quotingHelperBinding.setTimeout(60000);
		SessionHeader sh = new SessionHeader();

		sh.setSessionId(sessionId);
		// The session header uses the quoting helper's namespace, while the truncation header
		// below uses the partner service's namespace.
		quotingHelperBinding.setHeader(new SciQuotingHelperServiceLocator()
				.getServiceName().getNamespaceURI(), "SessionHeader", sh);
		// The endpoint is replaced with the URL configured for the enterprise.
		quotingHelperBinding._setProperty(
				javax.xml.rpc.Stub.ENDPOINT_ADDRESS_PROPERTY, url);
		
		AllowFieldTruncationHeader afth=new AllowFieldTruncationHeader();
		afth.setAllowFieldTruncation(true);
		quotingHelperBinding.setHeader(
			      new SforceServiceLocator().getServiceName().getNamespaceURI(),
			      "AllowFieldTruncationHeader",
			      afth);

		// Always true; a failure to create the stub throws SFDC0007 instead.
		return true;
	}
	
	/**
	 * Log in to the SFDC web service url and return the session id.
	 */
	protected String login(String userName, String password)
			throws ServiceException {
		partnerBinding = (SoapBindingStub) new SforceServiceLocator().getSoap();
		// 60 second timeout for the login call.
		partnerBinding.setTimeout(60000);
		LoginResult loginResult = null;
		try {
			if (cat.isDebugEnabled()) {
				cat.debug("LOGGING IN NOW....");
			}
			loginResult = partnerBinding.login(userName, password);
		} catch (LoginFault ex) {
			ExceptionCode exCode = ex.getExceptionCode();
			if (cat.isDebugEnabled()) {
				cat.debug("SFDC Error Code is: "
						+ exCode);
			}
			// These LoginFault codes are reported as a credential or access problem with SFDC0006
			// and the code attached; any other code becomes SFDC0013.
			if ((exCode == ExceptionCode.FUNCTIONALITY_NOT_ENABLED)
					|| (exCode == ExceptionCode.INVALID_CLIENT)
					|| (exCode == ExceptionCode.INVALID_LOGIN)
					|| (exCode == ExceptionCode.LOGIN_DURING_RESTRICTED_DOMAIN)
					|| (exCode == ExceptionCode.LOGIN_DURING_RESTRICTED_TIME)
					|| (exCode == ExceptionCode.ORG_LOCKED)
					|| (exCode == ExceptionCode.PASSWORD_LOCKOUT)
					|| (exCode == ExceptionCode.SERVER_UNAVAILABLE)
					|| (exCode == ExceptionCode.TRIAL_EXPIRED)
					|| (exCode == ExceptionCode.UNSUPPORTED_CLIENT)) {
				cat.error("Invalid User credentials");
				YFCException ex1 = new YFCException(SFDCErrorCodes.SFDC_INVALID_USER_CREDENTIALS);
				ex1.setAttribute("SFDCErrorCode", exCode
						.toString());
				throw ex1;
			} else {
				throw new YFCException(ex, SFDCErrorCodes.SFDC_UNEXPECTED_ERROR);
			}
		} catch (Exception ex) {
			throw new YFCException(ex, SFDCErrorCodes.SFDC_UNEXPECTED_ERROR);
		}
		// A login that succeeds with an expired password is still refused with SFDC0012.
		if (loginResult.isPasswordExpired()) {
			throw new YFCException(SFDCErrorCodes.SFDC_PASSWORD_EXPIRED);
		}
		return loginResult.getSessionId();
	}
	
	/**
	 * Create a Scpq__SciQuote__c Apex object from the input XML
	 * 
	 * @param inputElem -
	 *            Input XML element from the document
	 * @return - a Quote object
	 */
	private Scpq__SciQuote__c createQuote(YFSEnvironment env,YFCElement inputElem,boolean isPrimaryQuote) {
		cat.beginTimer("createQuote");
		YFCElement oppelem=inputElem.getChildElement("Opportunity");
		Scpq__SciQuote__c newQuote = new Scpq__SciQuote__c();
		newQuote.setName(inputElem.getAttribute("OrderName"));
		newQuote.setScpq__OpportunityId__c(oppelem.getAttribute("OpportunityID"));
		newQuote.setScpq__OrderHeaderKey__c(inputElem.getAttribute("OrderHeaderKey"));
		newQuote.setScpq__Primary__c(isPrimaryQuote);
		
		YFCElement overallTotelem=inputElem.getChildElement("OverallTotals");
		if (!(YFCObject.isVoid(overallTotelem))) {
			Double gtotal = overallTotelem.getDoubleAttribute("GrandTotal");
			Double gcharges = overallTotelem.getDoubleAttribute("GrandCharges");
			Double gdiscount = overallTotelem.getDoubleAttribute("GrandDiscount");
			// Charges minus discount, so the result is negative when discounts exceed charges.
			Double gTotalDiscount = gcharges - gdiscount;

			newQuote.setScpq__QuoteValueAfterDiscounts__c(gtotal);
			// Worked example: GrandTotal 180, GrandCharges 10 and GrandDiscount 30 give
			// gTotalDiscount -20, a value before discounts of 200, a percent of -10, and the quote
			// receives 10.
			Double valbeforeDiscount=gtotal-gTotalDiscount;
			newQuote.setScpq__QuoteValueBeforeDiscounts__c(valbeforeDiscount);
			
			// A zero or negative base gives 0 instead of dividing by it.
			Double discountPercent = (valbeforeDiscount >0)?((gTotalDiscount / valbeforeDiscount) * 100):new Double(0);
			// Discount Percent should be a positive number
		    newQuote.setScpq__TotalDiscountPercent__c(-discountPercent);
		    
			
		}
		// Falls back from OverallStatus to Status and then to "Created".
		String status=inputElem.getAttribute("OverallStatus");
		if(YFCObject.isVoid(inputElem.getAttribute("OverallStatus"))){
			status=inputElem.getAttribute("Status");
		}
		if(YFCObject.isVoid(status)){
			status="Created";
		}
		newQuote.setScpq__Status__c(status);
		
		YFCDate modifyts=inputElem.getDateTimeAttribute("Modifyts");
		Calendar cal=Calendar.getInstance();
		if(modifyts!=null){
			cal.setTime(modifyts);
		}else{
			// Without Modifyts the database time is used; this cast requires env to be a
			// YCPContext.
			cal.setTime(((YCPContext)env).getDBDate());
		}
		newQuote.setScpq__SciLastModifiedDate__c(cal);
		
		setCurrencyOnQuote(inputElem, newQuote);

		cat.endTimer("createQuote");
		return newQuote;
	}
	
	protected void setCurrencyOnQuote(YFCElement inputElem,
			Scpq__SciQuote__c newQuote) {
		try {
			// The setter is found by reflection, so a quote class without setCurrencyIsoCode still
			// works and the currency is only skipped with a debug log. Because the lookup comes
			// first, a missing Currency is an error only when the setter exists.
			Method setCurrencyIsoCodeMethod = newQuote.getClass().getMethod("setCurrencyIsoCode", String.class);
			
			String currencyCode=(YFCObject.isVoid(inputElem.getChildElement("PriceInfo"))) ? null : inputElem.getChildElement("PriceInfo").getAttribute("Currency");
			
			if (YFCObject.isVoid(currencyCode)) {
				YFCException ex = new YFCException(SFDCErrorCodes.SFDC_MANDATORY_MISSING);
				ex.setAttribute("Attribute","Currency");
				throw ex;
			}			
			
			setCurrencyIsoCodeMethod.invoke(newQuote,currencyCode);

		} catch (NoSuchMethodException e) {
            if (cat.isDebugEnabled()) {
            	cat.debug("setCurrencyIsoCode not found on Scpq__SciQuote__c object", e);
            }
		} catch (IllegalArgumentException e) {
            if (cat.isDebugEnabled()) {
            	cat.debug("setCurrencyIsoCode not found on Scpq__SciQuote__c object", e);
            }
		} catch (IllegalAccessException e) {
            if (cat.isDebugEnabled()) {
            	cat.debug("setCurrencyIsoCode not found on Scpq__SciQuote__c object", e);
            }
		} catch (InvocationTargetException e) {
            if (cat.isDebugEnabled()) {
            	cat.debug("setCurrencyIsoCode not found on Scpq__SciQuote__c object", e);
            }
		} 
	}
	
	protected void setCurrencyOnPrimaryQuoteLine(String currencyCode, Scpq__PrimaryQuoteLine__c primaryQuoteLine) {
		try {
			// Same rule as for the quote: a missing currency raises SFDC0014 only when the line
			// class has the setter.
			Method setCurrencyIsoCodeMethod = primaryQuoteLine.getClass().getMethod("setCurrencyIsoCode", String.class);

			if (YFCObject.isVoid(currencyCode)) {
				YFCException ex = new YFCException(SFDCErrorCodes.SFDC_MANDATORY_MISSING);
				ex.setAttribute("Attribute", "Currency");
				throw ex;
			}

			setCurrencyIsoCodeMethod.invoke(primaryQuoteLine, currencyCode);

		} catch (NoSuchMethodException e) {
			if (cat.isDebugEnabled()) {
				cat.debug(
						"setCurrencyIsoCode not found on Scpq__PrimaryQuoteLine__c object",
						e);
			}
		} catch (IllegalArgumentException e) {
			if (cat.isDebugEnabled()) {
				cat.debug(
						"setCurrencyIsoCode not found on Scpq__PrimaryQuoteLine__c object",
						e);
			}
		} catch (IllegalAccessException e) {
			if (cat.isDebugEnabled()) {
				cat.debug(
						"setCurrencyIsoCode not found on Scpq__PrimaryQuoteLine__c object",
						e);
			}
		} catch (InvocationTargetException e) {
			if (cat.isDebugEnabled()) {
				cat.debug(
						"setCurrencyIsoCode not found on Scpq__PrimaryQuoteLine__c object",
						e);
			}
		}
	}
	
	/**
	 * Simply builds an array of PrimaryQuoteLines based on the XML passed in.
	 * 
	 * 
	 * @param inputElem -
	 *            Element from which quote line information is to
	 *            to be fetched
	 * @return an array of PrimaryQuoteLines.
	 */
	@SuppressWarnings("unchecked")
	public Scpq__PrimaryQuoteLine__c[] getPrimaryQuoteLines(YFCElement inputElem) {
		// for every orderline at the order level we need to create a primaryquoteline
		recomLineType=null;
		currentLineNo=1;
		topLevelParentSet.clear();
		orderLineKeyToChildElementSet.clear();
		YFCElement oppelem = inputElem.getChildElement("Opportunity");
		String OpportunityID = oppelem.getAttribute("OpportunityID");

		// Get hold of OrderLines - a list of OrderLine xml elements
	    YFCNodeList<YFCElement> orderLines = inputElem.getElementsByTagName("OrderLine");

	    // The same order-level currency is applied to every quote line.
	    String currencyCode =(YFCObject.isVoid(inputElem.getChildElement("PriceInfo"))) ? null
				: inputElem.getChildElement("PriceInfo").getAttribute("Currency");
	    
	    initializeParentAndChildStructures(orderLines);
	    
	    ArrayList<Scpq__PrimaryQuoteLine__c> primaryQuoteLines = createPrimaryQuoteLines(OpportunityID, currencyCode);

		return primaryQuoteLines.toArray(new Scpq__PrimaryQuoteLine__c[primaryQuoteLines.size()]);
	}
	
	/**
	 * This method will loop through all order lines and assign the top lines to the topLevelParentSet
	 * and the bundle children to the set of their parent order line key
	 * 
	 * @param orderLines
	 */
	public void initializeParentAndChildStructures(YFCNodeList<YFCElement> orderLines) {
	    Iterator<YFCElement> i = orderLines.iterator();
	    while (i.hasNext()) {
	    	YFCElement orderLine = i.next();
	    	YFCElement bundleParentLine = orderLine.getChildElement("BundleParentLine");
	    	if(YFCObject.isVoid(bundleParentLine)) {
	    		topLevelParentSet.add(orderLine);
	    	} else {
	    		// Children are grouped by their parent's OrderLineKey and kept sorted by
	    		// PrimeLineNo. A child is sent only when its parent is sent.
	    		String parentOrderLineKey = bundleParentLine.getAttribute("OrderLineKey");
	    		TreeSet<YFCElement> childSet = orderLineKeyToChildElementSet.get(parentOrderLineKey);
	    		if(childSet == null) {
	    			childSet = new TreeSet<YFCElement>(comparator);
	    		}
	    		childSet.add(orderLine);
	    		orderLineKeyToChildElementSet.put(parentOrderLineKey, childSet);
	    	}
	    }	
	}
	
	/**
	 * This method traverses through each top level line and creates the bundle
	 * lines an all children in the correct order
	 * 
	 * @param opportunityID
	 * @param currencyCode
	 * @return the list of primary quote lines
	 */
	public ArrayList<Scpq__PrimaryQuoteLine__c> createPrimaryQuoteLines(String opportunityID, String currencyCode) {
		ArrayList<Scpq__PrimaryQuoteLine__c> primaryQuoteLines = new ArrayList<Scpq__PrimaryQuoteLine__c>(); 
		Iterator<YFCElement> iter = topLevelParentSet.iterator();
		while(iter.hasNext()) {
			YFCElement orderLine = iter.next();
			// -1 marks a top-level line, which has no parent number.
			addLineAndChildrenToList(primaryQuoteLines, orderLine, opportunityID, -1, currencyCode);
		}
		return primaryQuoteLines;
	}
	
	/**
	 * This method adds all the lines to a list of quote lines. It adds the current line and then recursively loops through all its children,
	 * skipping the lines of the configured recommended line type.
	 * 
	 * @param primaryQuoteLines
	 * @param lineToAdd
	 * @param opportunityID
	 * @param parentLineNo
	 * @param currencyCode
	 */
	@SuppressWarnings("unchecked")
	public void addLineAndChildrenToList(ArrayList<Scpq__PrimaryQuoteLine__c> primaryQuoteLines, YFCElement lineToAdd, String opportunityID, int parentLineNo, String currencyCode) {
		String lineType = lineToAdd.getAttribute("LineType");
		// The rule is looked up once per quote, on the first line visited, and reused for later lines. A
		// null result is looked up again on each line.
		if(YFCObject.isNull(recomLineType)){
			recomLineType=getConfiguredRecommendedLineType(enviroment, enterpriseCode, quoteDocType);
		}
		// An empty or missing rule value skips no line. A line of the configured type is skipped
		// along with its whole subtree, since children are reached only through an inserted parent.
		boolean insertLine=YFCObject.isVoid(recomLineType)||!recomLineType.equals(lineType);
		if(insertLine){
			// The number is read before the line is built because building it advances
			// currentLineNo. The children of this line then carry this number as their parent
			// number; the children of a line that is not built are not sent.
			int thisLineNo = currentLineNo;
			Scpq__PrimaryQuoteLine__c primaryLine = getPrimaryQuoteLineFromOrderLineElement(lineToAdd, opportunityID, parentLineNo, currencyCode);
			if(!YFCObject.isVoid(primaryLine)) {
				primaryQuoteLines.add(primaryLine);
			}
			String orderLineKey = lineToAdd.getAttribute("OrderLineKey");
			TreeSet<YFCElement> childrenSet = orderLineKeyToChildElementSet.get(orderLineKey);
			if(childrenSet != null && !YFCObject.isVoid(primaryLine)) {
				Iterator<YFCElement> iter = childrenSet.iterator();
				while(iter.hasNext()) {
					YFCElement orderLine = iter.next();
					
					String childlineType = orderLine.getAttribute("LineType");
					
					boolean insertChildLine=YFCObject.isVoid(recomLineType)||!recomLineType.equals(childlineType);
					
					if(insertChildLine) {
						addLineAndChildrenToList(primaryQuoteLines, orderLine, opportunityID, thisLineNo, currencyCode);
					}
				}
			}
		}
	}
	
	/**
	 * Based on the order line element passsed into the method, this method
	 * creates the corresponding primary quote line
	 * 
	 * @param orderLineElem
	 * @param opportunityID
	 * @param parentLineNo
	 * @param currencyCode
	 * @return the corresponding primary quote line to the order line, or null if the ordered quantity is not positive
	 */
	@SuppressWarnings("unchecked")
	public Scpq__PrimaryQuoteLine__c getPrimaryQuoteLineFromOrderLineElement(YFCElement orderLineElem, String opportunityID, int parentLineNo, String currencyCode) {
		Scpq__PrimaryQuoteLine__c primaryQuoteLine = null;
		Double orderqty =orderLineElem.getDoubleAttribute("OrderedQty");
		
		// A line with zero or negative quantity produces no quote line and takes no line number.
		if(orderqty<=0) {
			return primaryQuoteLine;
		}
		
		boolean isLinePriceForInfo = false;
		YFCElement linePriceInfoElem = orderLineElem.getChildElement("LinePriceInfo");
		if(!YFCObject.isVoid(linePriceInfoElem)) {
			if(!YFCObject.isVoid(linePriceInfoElem.getAttribute("IsLinePriceForInformationOnly"))) {
				if(YFCObject.equals(linePriceInfoElem.getAttribute("IsLinePriceForInformationOnly"), "Y")) {
					isLinePriceForInfo = true;
				}
			}
		}
		
		primaryQuoteLine = new Scpq__PrimaryQuoteLine__c();
		
		primaryQuoteLine.setScpq__OpportunityId__c(opportunityID);
		primaryQuoteLine.setScpq__LineNo__c(new Double(currentLineNo));
		currentLineNo++;
		// Top-level lines are passed -1, so the parent number is left unset for them.
		if(parentLineNo>0) {
			primaryQuoteLine.setScpq__ParentLineNo__c(new Double(parentLineNo));
		}
		YFCElement itemElem = orderLineElem.getChildElement("Item");
		primaryQuoteLine.setScpq__ItemID__c(itemElem.getAttribute("ItemID"));
		primaryQuoteLine.setScpq__UnitOfMeasure__c(itemElem.getAttribute("UnitOfMeasure"));
		primaryQuoteLine.setScpq__ProductName__c(itemElem.getAttribute("ItemShortDesc"));

		primaryQuoteLine.setScpq__Quantity__c(orderqty);

		// If the line being processed has non zero order quantity and the IsLinePriceForInformationOnly flag is set to Y, 
		// we should send the UnitPrice and Discount fields as zero instead of null.
		if(isLinePriceForInfo){
			primaryQuoteLine.setScpq__LineTotal__c(new Double(0));
			primaryQuoteLine.setScpq__Discount__c(new Double(0));
			primaryQuoteLine.setScpq__UnitPrice__c(new Double(0));				
		}
		else {
			YFCElement lineOverrallTotelem=orderLineElem.getChildElement("LineOverallTotals");
			Double displaylineTot =lineOverrallTotelem.getDoubleAttribute("LineTotal");
			primaryQuoteLine.setScpq__LineTotal__c(displaylineTot);

			if (cat.isDebugEnabled())
				cat.debug("Trying to compute from Charges Discount and Extended Price");
			
			// Charges, Discount and ExtendedPrice must all be present to compute the discount.
			// Otherwise unit price and discount are sent as 0, while the line total is still sent.
			if ((!YFCObject.isVoid(lineOverrallTotelem.getAttribute("Charges")))
					&& (!YFCObject.isVoid(lineOverrallTotelem.getAttribute("Discount")))
					&& (!YFCObject.isVoid(lineOverrallTotelem.getAttribute("ExtendedPrice")))
					) {
			
			Double unitPrice = 	lineOverrallTotelem.getDoubleAttribute("UnitPrice");
			// Worked example: Charges 5, Discount 25 and ExtendedPrice 200 give -20, a percent of
			// -10, and the line discount is sent as 10.
			Double totaldiscount = (lineOverrallTotelem.getDoubleAttribute("Charges") - lineOverrallTotelem.getDoubleAttribute("Discount"));
			Double extendedPrice = lineOverrallTotelem.getDoubleAttribute("ExtendedPrice");

			if (cat.isDebugEnabled()) {
				cat.debug("totaldiscount = " + totaldiscount.toString());
				cat.debug("extendedPrice = " + extendedPrice.toString());
			}
			
			primaryQuoteLine.setScpq__UnitPrice__c(unitPrice);
			// A zero or negative extended price gives 0 instead of dividing by it.
			Double discountPercent = (extendedPrice > 0) ? ((totaldiscount / extendedPrice) * 100) : new Double(0);
		    
			// Discount Percent should be a positive number
		    primaryQuoteLine.setScpq__Discount__c(-discountPercent);
				
			}
			else {
				if (cat.isDebugEnabled())
					cat.debug("Setting discount to zero");
				primaryQuoteLine
						.setScpq__Discount__c(new Double(0));
				primaryQuoteLine
						.setScpq__UnitPrice__c(new Double(0));
			}
		}

		setCurrencyOnPrimaryQuoteLine(currencyCode, primaryQuoteLine);
		
		return primaryQuoteLine;
	}	

	public YFSEnvironment getEnviroment() {
		return enviroment;
	}
	public void setEnviroment(YFSEnvironment enviroment) {
		this.enviroment = enviroment;
	}
	public String getEnterpriseCode() {
		return enterpriseCode;
	}
	public void setEnterpriseCode(String enterpriseCode) {
		this.enterpriseCode = enterpriseCode;
	}
	public String getQuoteDocType() {
		return quoteDocType;
	}
	public void setQuoteDocType(String quoteDocType) {
		this.quoteDocType = quoteDocType;
	}
	/**
	 * This class helps sort the elements by prime line number 
	 *
	 */
	private class YFCElementComparator implements Comparator<YFCElement>{
		@Override
		public int compare(YFCElement first, YFCElement second) {
			// PrimeLineNo must be present and an integer, otherwise Integer.valueOf throws and
			// adding the line to its sorted set fails.
			Integer firstPrimeLineNo = Integer.valueOf(first.getAttribute("PrimeLineNo"));
			Integer secondPrimeLineNo = Integer.valueOf(second.getAttribute("PrimeLineNo"));
		    return firstPrimeLineNo.compareTo(secondPrimeLineNo);
		}
	}
	
}

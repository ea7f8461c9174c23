/*
 * Tests quote creation against a fresh host store and an SFDC org chosen through system
 * properties. HostFixture.start reloads the runner's properties before each test, and createQuote
 * sends a fixed ACME opportunity request through one shared creator. After each call the test
 * reads back the returned order, and the customers and opportunities the job stored in the host
 * through getCustomerList and getOpportunityList. It also covers address fallback and field limits
 * under another org, and the SFDC error code for each bad input or missing SFDC record.
 */
package com.obbenor.integration.sfdc.customapi;

import static com.obbenor.integration.sfdc.HostFixture.api;
import static com.obbenor.integration.sfdc.HostFixture.errorOf;
import static com.obbenor.integration.sfdc.HostFixture.root;
import static com.obbenor.integration.sfdc.HostFixture.xml;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.obbenor.integration.sfdc.HostFixture;
import com.yantra.ycp.core.YCPContext;
import com.yantra.yfc.dom.YFCElement;

import org.junit.Before;
import org.junit.Test;

public class CreateQuotesWithDataFromSFDCTest {

	/**
	 * The session ID sent as SessionID. inputAndSfdcErrorsHaveTheirCodes expects another value,
	 * such as "unknown", to fail with SFDC0007.
	 */
	private static final String SESSION = "00D1U0000001AcmE!integration";

	/**
	 * Holds the context from HostFixture.start, whose user comes from the host.user property.
	 */
	private YCPContext env;
	/** One object for all quotes of a test, as the host may reuse it. */
	private CreateQuotesWithDataFromSFDC creator;

	/**
	 * Runs before each test, so every test starts on a reset host store and a new creator.
	 */
	@Before
	public void start() throws Exception {
		env = HostFixture.start();
		creator = new CreateQuotesWithDataFromSFDC();
	}

	/**
	 * Builds a request that fixes enterprise ACME, opportunity type 0013 and quote type 0015, and
	 * returns the root of the created order.
	 */
	private YFCElement createQuote(String oppId, String session) throws Exception {
		return root(creator.createQuotes(env, xml("<Opportunity EnterpriseCode=\"ACME\" OpportunityID=\""
				+ oppId + "\" SessionID=\"" + session + "\" OpportunityDocType=\"0013\" QuoteDocType=\"0015\"/>")));
	}

	/**
	 * Returns the first Customer of the list output, or null when the host stored none with that
	 * ID.
	 */
	private YFCElement customer(String customerId) {
		return api(env, "getCustomerList", "<Customer CustomerID=\"" + customerId + "\"/>").getChildElement("Customer");
	}

	@Test
	public void createsCustomerOpportunityAndQuoteForNewCustomer() throws Exception {
		// Uses a separate creator object and the example request file rather than createQuote.
		YFCElement order = root(new CreateQuotesWithDataFromSFDC().createQuotes(env,
				xml(HostFixture.file("stubs/examples/create-quote.xml"))));

		assertNotNull(order.getAttribute("OrderHeaderKey"));
		assertEquals("0011U00000Globe", order.getAttribute("BillToID"));
		assertEquals("USD", order.getChildElement("PriceInfo").getAttribute("Currency"));
		assertEquals("Office 12", order.getChildElement("Opportunity").getChildElement("BuyerContactAddress").getAttribute("AddressLine3"));
		assertEquals("Building 4", order.getChildElement("PersonInfoBillTo").getAttribute("AddressLine2"));
		assertEquals("Eugene", order.getChildElement("PersonInfoShipTo").getAttribute("City"));
		assertEquals("Springfield", order.getChildElement("PersonInfoSoldTo").getAttribute("City"));

		YFCElement customer = customer("0011U00000Globe");
		// The customer is expected under organization ACME_CUST, not under the enterprise code
		// ACME.
		assertEquals("ACME_CUST", customer.getAttribute("OrganizationCode"));
		assertEquals("Globex Corporation", customer.getChildElement("BuyerOrganization").getAttribute("OrganizationName"));
		// The first additional address must not be the default ship-to ("N").
		YFCElement billing = customer.getChildElement("CustomerAdditionalAddressList").getChildElement("CustomerAdditionalAddress");
		assertEquals("N", billing.getAttribute("IsDefaultShipTo"));
		assertEquals("0031U00000HankSAAA", customer.getElementsByTagName("CustomerContact").item(0).getAttribute("CustomerContactID"));
		// Exactly one opportunity must be stored for the opportunity ID.
		assertEquals(1, api(env, "getOpportunityList", "<Opportunity OpportunityID=\"0061U00000GlobexAA\"/>").getElementsByTagName("Opportunity").getLength());
	}

	@Test
	public void knownCustomerAndContactAreNotManagedAgain() throws Exception {
		// Both quotes go through the same creator, so this also shows the first quote's USD and
		// bill-to do not carry over into the second quote, which must be EUR.
		createQuote("0061U00000GlobexAA", SESSION);
		YFCElement order = createQuote("0061U00000InitechA", SESSION);

		assertEquals("0011U00000Inite", order.getAttribute("BillToID"));
		assertEquals("EUR", order.getChildElement("PriceInfo").getAttribute("Currency"));
		YFCElement customer = customer("0011U00000Inite");
		// No CustomerType and a single contact show that the existing customer was not managed
		// again.
		assertNull(customer.getAttribute("CustomerType"));
		assertEquals(1, customer.getElementsByTagName("CustomerContact").getLength());
	}

	@Test
	public void knownCustomerWithNewContactGetsOnlyTheContact() throws Exception {
		// Stores a customer with only its ID, so only the contact is expected to be added later.
		api(env, "manageCustomer", "<Customer CustomerID=\"0011U00000Globe\"/>");
		createQuote("0061U00000GlobexAA", SESSION);

		YFCElement customer = customer("0011U00000Globe");
		assertNull(customer.getChildElement("BuyerOrganization"));
		assertEquals("0031U00000HankSAAA", customer.getElementsByTagName("CustomerContact").item(0).getAttribute("CustomerContactID"));
	}

	@Test
	public void addressesFallBackToTheContactAndAreCutToTheirLimits() throws Exception {
		// The property outlives this test, because HostFixture.start only overwrites keys present
		// in host.properties.
		System.setProperty("ycd.sfdc.ACME.url", "file:src/test/resources/rules-org.xml");
		YFCElement order = createQuote("0061U00000NoAddrAA", "RULES-SESSION");

		YFCElement billTo = order.getChildElement("PersonInfoBillTo");
		assertEquals("1 Short St", billTo.getAttribute("AddressLine1"));
		// Expected cut lengths: AddressLine2 70, City 35, LastName 40, and Company 50. The
		// expected company text is exactly 50 characters long.
		assertEquals(70, billTo.getAttribute("AddressLine2").length());
		assertNull(billTo.getAttribute("AddressLine3"));
		assertEquals(35, billTo.getAttribute("City").length());
		assertEquals(40, billTo.getAttribute("LastName").length());
		assertEquals("An account name well over the fifty characters all", billTo.getAttribute("Company"));
		// The ship-to city must equal the already cut bill-to city.
		assertEquals(billTo.getAttribute("City"), order.getChildElement("PersonInfoShipTo").getAttribute("City"));
		assertNull(customer("0011U00000NoAdd").getChildElement("CustomerAdditionalAddressList").getChildElement("CustomerAdditionalAddress"));

		// The second opportunity must leave exactly one additional address, and it must be flagged
		// as the default ship-to.
		createQuote("0061U00000SameAdAA", "RULES-SESSION");
		YFCElement addresses = customer("0011U00000SameA").getChildElement("CustomerAdditionalAddressList");
		assertEquals(1, addresses.getElementsByTagName("CustomerAdditionalAddress").getLength());
		assertEquals("Y", addresses.getChildElement("CustomerAdditionalAddress").getAttribute("IsDefaultShipTo"));
	}

	@Test
	public void inputAndSfdcErrorsHaveTheirCodes() throws Exception {
		// Rows one to five each drop one required attribute, in the order EnterpriseCode,
		// OpportunityID, SessionID, OpportunityDocType, QuoteDocType, and expect SFDC0001 to
		// SFDC0005. The last row gives an enterprise, OTHER, that yields SFDC0006.
		String[][] cases = {
				{ "SFDC0001", "OpportunityID=\"0061U00000GlobexAA\" SessionID=\"s\" OpportunityDocType=\"0013\" QuoteDocType=\"0015\"" },
				{ "SFDC0002", "EnterpriseCode=\"ACME\" SessionID=\"s\" OpportunityDocType=\"0013\" QuoteDocType=\"0015\"" },
				{ "SFDC0003", "EnterpriseCode=\"ACME\" OpportunityID=\"0061U00000GlobexAA\" OpportunityDocType=\"0013\" QuoteDocType=\"0015\"" },
				{ "SFDC0004", "EnterpriseCode=\"ACME\" OpportunityID=\"0061U00000GlobexAA\" SessionID=\"s\" QuoteDocType=\"0015\"" },
				{ "SFDC0005", "EnterpriseCode=\"ACME\" OpportunityID=\"0061U00000GlobexAA\" SessionID=\"s\" OpportunityDocType=\"0013\"" },
				{ "SFDC0006", "EnterpriseCode=\"OTHER\" OpportunityID=\"0061U00000GlobexAA\" SessionID=\"s\" OpportunityDocType=\"0013\" QuoteDocType=\"0015\"" } };
		for (final String[] c : cases) {
			// Each case uses a new creator, so one failed call cannot affect the next.
			assertEquals(c[0], errorOf(() -> new CreateQuotesWithDataFromSFDC().createQuotes(env, xml("<Opportunity " + c[1] + "/>"))));
		}
		assertEquals("SFDC0007", errorOf(() -> createQuote("0061U00000GlobexAA", "unknown")));
		// Each opportunity ID selects an org record that must fail a different check, from
		// SFDC0008 to SFDC0011.
		assertEquals("SFDC0008", errorOf(() -> createQuote("0061U00000UnknownA", SESSION)));
		assertEquals("SFDC0009", errorOf(() -> createQuote("0061U00000NoAcctAA", SESSION)));
		assertEquals("SFDC0010", errorOf(() -> createQuote("0061U00000NoContAA", SESSION)));
		assertEquals("SFDC0011", errorOf(() -> createQuote("0061U00000NoPhoneA", SESSION)));
	}
}

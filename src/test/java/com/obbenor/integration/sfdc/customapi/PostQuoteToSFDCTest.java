/*
 * Tests posting quotes to SFDC. Each test posts the example quote with one text replaced, then
 * reads back what the stub org stored under OrderHeaderKey KEY. The stub keeps each upserted quote
 * with its lines as child elements, and the tests compare their attributes. The tests cover header
 * values, line selection, the primary flag, forceUpdate and status, a discount of zero without a
 * base, and login and input error codes.
 */
package com.obbenor.integration.sfdc.customapi;

import static com.obbenor.integration.sfdc.HostFixture.errorOf;
import static com.obbenor.integration.sfdc.HostFixture.xml;
import static org.junit.Assert.assertEquals;

import com.obbenor.integration.sfdc.HostFixture;
import com.yantra.ycp.core.YCPContext;
import com.yantra.yfc.util.YFCException;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import sfdc.SfdcOrg;

public class PostQuoteToSFDCTest {

	/**
	 * The OrderHeaderKey the stub stores quotes by; the example's PrimaryQuoteKey is also this
	 * value.
	 */
	private static final String KEY = "2026000000000000000101";

	private YCPContext env;
	private String example;
	/** One object for all quotes of a test, as the host may reuse it. */
	private PostQuoteToSFDC poster;

	@Before
	public void start() throws Exception {
		env = HostFixture.start();
		poster = new PostQuoteToSFDC();
		example = HostFixture.file("stubs/examples/post-quote.xml");
	}

	/** Posts the example quote with one text replaced and returns what SFDC kept for it. */
	private Element post(String from, String to) throws Exception {
		// String.replace changes every occurrence, and with an empty from and to the example is
		// sent unchanged.
		poster.manageQuotes(env, xml(example.replace(from, to)));
		// Gives null when no quote was stored for KEY.
		return SfdcOrg.at("file:stubs/sfdc-org.xml", 0).quotes.get(KEY);
	}

	private static List<Element> lines(Element quote) {
		List<Element> lines = new ArrayList<Element>();
		// Every child is cast to Element, which works because the upsert stub appends only line
		// elements.
		for (Node n = quote.getFirstChild(); n != null; n = n.getNextSibling()) {
			lines.add((Element) n);
		}
		return lines;
	}

	@Test
	public void primaryQuoteIsUpsertedWithItsLines() throws Exception {
		Element quote = post("", "");

		assertEquals("Globex laptop refresh", quote.getAttribute("Name"));
		assertEquals("0061U00000GlobexAA", quote.getAttribute("Scpq__OpportunityId__c"));
		assertEquals("true", quote.getAttribute("Scpq__Primary__c"));
		// The discount percent is (2000 - 1820) / 2000 × 100 = 9.
		assertEquals("1820.0", quote.getAttribute("Scpq__QuoteValueAfterDiscounts__c"));
		assertEquals("2000.0", quote.getAttribute("Scpq__QuoteValueBeforeDiscounts__c"));
		assertEquals("9.0", quote.getAttribute("Scpq__TotalDiscountPercent__c"));
		assertEquals("Created", quote.getAttribute("Scpq__Status__c"));
		// Instants are compared, so the offset the stub writes does not matter.
		assertEquals(OffsetDateTime.parse("2026-12-01T10:15:00-05:00").toInstant(),
				OffsetDateTime.parse(quote.getAttribute("Scpq__SciLastModifiedDate__c")).toInstant());
		assertEquals("USD", quote.getAttribute("CurrencyIsoCode"));
		assertEquals("false", quote.getAttribute("forceUpdate"));

		// Each row is item, line number, parent line, unit price and discount. An empty parent
		// means the value was null, so the stub wrote no attribute.
		String[][] expected = { { "OFFICE-KIT", "1.0", "", "200.0", "10.0" }, { "LAPTOP-15", "2.0", "1.0", "0.0", "0.0" },
				{ "DOCK-USB", "3.0", "1.0", "0.0", "0.0" }, { "CABLE", "4.0", "", "0.0", "0.0" } };
		List<Element> lines = lines(quote);
		assertEquals(expected.length, lines.size());
		for (int i = 0; i < expected.length; i++) {
			Element line = lines.get(i);
			assertEquals(expected[i][0], line.getAttribute("Scpq__ItemID__c"));
			assertEquals(expected[i][1], line.getAttribute("Scpq__LineNo__c"));
			assertEquals(expected[i][2], line.getAttribute("Scpq__ParentLineNo__c"));
			assertEquals(expected[i][3], line.getAttribute("Scpq__UnitPrice__c"));
			assertEquals(expected[i][4], line.getAttribute("Scpq__Discount__c"));
			assertEquals("USD", line.getAttribute("CurrencyIsoCode"));
		}
	}

	@Test
	public void lineRulesFollowEachQuotesRuleAndParents() throws Exception {
		post("", "");
		// no recommended line type configured for this document type: no line is skipped
		List<Element> lines = lines(post("DocumentType=\"0015\"", "DocumentType=\"0099\""));
		assertEquals(5, lines.size());
		assertEquals("WARRANTY-3Y", lines.get(3).getAttribute("Scpq__ItemID__c"));
		assertEquals("5.0", lines.get(4).getAttribute("Scpq__LineNo__c"));

		// a bundle parent with no quantity is not sent, nor are its children
		lines = lines(post("PrimeLineNo=\"1\" OrderedQty=\"10\"", "PrimeLineNo=\"1\" OrderedQty=\"0\""));
		assertEquals(1, lines.size());
		assertEquals("CABLE", lines.get(0).getAttribute("Scpq__ItemID__c"));
		assertEquals("", lines.get(0).getAttribute("Scpq__ParentLineNo__c"));
	}

	@Test
	public void quoteThatIsNotPrimaryGoesWithoutLines() throws Exception {
		// A PrimaryQuoteKey that differs from KEY makes the quote non-primary and sent without
		// lines.
		Element quote = post("PrimaryQuoteKey=\"" + KEY, "PrimaryQuoteKey=\"2026000000000000000999");
		assertEquals("false", quote.getAttribute("Scpq__Primary__c"));
		assertEquals(0, lines(quote).size());
	}

	@Test
	public void forceUpdateAndStatusFollowTheOrderStatuses() throws Exception {
		// A MinOrderStatus of 1300.10 or 1500 sets forceUpdate; the unchanged 1100 gives false in
		// the first test.
		assertEquals("true", post("MinOrderStatus=\"1100\"", "MinOrderStatus=\"1300.10\"").getAttribute("forceUpdate"));
		assertEquals("true", post("MinOrderStatus=\"1100\"", "MinOrderStatus=\"1500\"").getAttribute("forceUpdate"));
		// An OverallStatus of Approved in place of Status is sent as Approved; with Status
		// removed, "Created" is still expected.
		Element quote = post("Status=\"Created\"", "OverallStatus=\"Approved\"");
		assertEquals("Approved", quote.getAttribute("Scpq__Status__c"));
		assertEquals("Created", post("Status=\"Created\"", "").getAttribute("Scpq__Status__c"));
	}

	@Test
	public void discountIsZeroWithoutABaseToDivideBy() throws Exception {
		Element quote = post("GrandTotal=\"1820\"", "GrandTotal=\"-180\"");
		// The expected discount is 0 rather than a computed percent.
		assertEquals(0, Double.parseDouble(quote.getAttribute("Scpq__TotalDiscountPercent__c")), 0);
	}

	@Test
	public void loginAndInputErrorsHaveTheirCodes() throws Exception {
		// A wrong password must give SFDC0006, with the message carrying the INVALID_LOGIN code of
		// the login fault.
		System.setProperty("ycd.sfdc.ACME.password", "wrong");
		try {
			new PostQuoteToSFDC().manageQuotes(env, xml(example));
			throw new AssertionError("no error");
		} catch (YFCException e) {
			assertEquals("SFDC0006", e.getErrorCode());
			assertEquals("SFDC0006 {SFDCErrorCode=INVALID_LOGIN}", e.getMessage());
		}
		// This user and password are expected to fail with SFDC0012.
		System.setProperty("ycd.sfdc.ACME.userid", "expired@acme.example");
		System.setProperty("ycd.sfdc.ACME.password", "old-pass");
		assertEquals("SFDC0012", errorOf(() -> post("", "")));

		// Reloads the runner's properties, overwriting the login keys set above that
		// host.properties holds, and resets the store.
		env = HostFixture.start();
		// Removing PriceInfo, EnterpriseCode, DocumentType or PrimaryQuoteKey gives SFDC0014;
		// enterprise OTHER gives SFDC0006.
		assertEquals("SFDC0014", errorOf(() -> post("<PriceInfo Currency=\"USD\"/>", "")));
		assertEquals("SFDC0006", errorOf(() -> post("EnterpriseCode=\"ACME\"", "EnterpriseCode=\"OTHER\"")));
		assertEquals("SFDC0014", errorOf(() -> post("EnterpriseCode=\"ACME\"", "")));
		assertEquals("SFDC0014", errorOf(() -> post("DocumentType=\"0015\"", "")));
		assertEquals("SFDC0014", errorOf(() -> post(" PrimaryQuoteKey=\"" + KEY + "\"", "")));
	}
}

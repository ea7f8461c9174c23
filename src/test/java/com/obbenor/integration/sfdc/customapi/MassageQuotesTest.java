/*
 * Tests quote massaging. The Status gets a suffix chosen from the QUOTE_APPROVAL hold status and
 * the order's statuses, and item short descriptions are replaced by the context user's language.
 * The returned Document is the same object as the input, so the changes are made in place. Tests
 * that reuse one MassageQuotes object show that results from an earlier quote do not carry into a
 * later one.
 */
package com.obbenor.integration.sfdc.customapi;

import static com.obbenor.integration.sfdc.HostFixture.root;
import static com.obbenor.integration.sfdc.HostFixture.xml;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.obbenor.integration.sfdc.HostFixture;
import com.yantra.ycp.core.YCPContext;
import com.yantra.yfc.dom.YFCElement;

import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;

public class MassageQuotesTest {

	private YCPContext env;
	/** One object for all quotes of a test, as the host may reuse it. */
	private MassageQuotes massage;

	/**
	 * Runs before each test to reset the host store and create a new MassageQuotes.
	 */
	@Before
	public void start() throws Exception {
		env = HostFixture.start();
		massage = new MassageQuotes();
	}

	/**
	 * Sends an ACME order of type 0015 with one QUOTE_APPROVAL hold of the given status and
	 * returns the resulting Status attribute.
	 */
	private String statusAfter(String orderAttributes, String holdStatus) throws Exception {
		Document in = xml("<Order EnterpriseCode=\"ACME\" DocumentType=\"0015\" " + orderAttributes + "><OrderHoldTypes>"
				+ "<OrderHoldType HoldType=\"QUOTE_APPROVAL\" Status=\"" + holdStatus + "\"/></OrderHoldTypes></Order>");
		return root(massage.massageQuotes(env, in)).getAttribute("Status");
	}

	@Test
	public void marksPendingQuoteAndLocalizesDescriptions() throws Exception {
		Document in = xml(HostFixture.file("stubs/examples/massage-quote.xml"));
		Document out = new MassageQuotes().massageQuotes(env, in);

		// The input document itself must be returned.
		assertSame(in, out);
		YFCElement order = root(out);
		assertEquals("Created" + MassageQuotes.PENDING_APPROVAL, order.getAttribute("Status"));
		// The third line must keep its English text while the first two change.
		String[] expected = { "Ordinateur portable 15 pouces", "Station d'accueil USB", "3 year warranty" };
		for (int i = 0; i < expected.length; i++) {
			YFCElement item = order.getElementsByTagName("OrderLine").item(i).getChildElement("Item");
			assertEquals(expected[i], item.getAttribute("ItemShortDesc"));
		}
	}

	@Test
	public void statusRulesFollowHoldStatusAndOrderStatus() throws Exception {
		// Hold 1200 gives the rejected suffix, and hold 1100 with no Status still gives "Created"
		// plus the pending suffix. Hold 1300, a MaxOrderStatus of 1100, a Status already set to
		// "Approval Rejected" or an OverallStatus each leave the status unchanged.
		assertEquals("Created" + MassageQuotes.APPROVAL_REJECTED, statusAfter("Status=\"Created\"", "1200"));
		assertEquals("Created" + MassageQuotes.PENDING_APPROVAL, statusAfter("", "1100"));
		assertEquals("Created", statusAfter("Status=\"Created\"", "1300"));
		assertEquals("Created", statusAfter("Status=\"Created\" MaxOrderStatus=\"1100\"", "1100"));
		assertEquals("Approval Rejected", statusAfter("Status=\"Approval Rejected\"", "1100"));
		assertEquals("Created", statusAfter("Status=\"Created\" OverallStatus=\"Created\"", "1100"));
	}

	@Test
	public void holdOfAnotherTypeIsIgnored() throws Exception {
		String order = "<Order EnterpriseCode=\"ACME\" DocumentType=\"0015\" Status=\"Created\"><OrderHoldTypes>"
				+ "<OrderHoldType HoldType=\"CREDIT_CHECK\" Status=\"1100\"/></OrderHoldTypes></Order>";
		assertEquals("Created", root(massage.massageQuotes(env, xml(order))).getAttribute("Status"));
		// a document type with no approval hold configured, after one that has it
		String other = order.replace("0015", "0099").replace("CREDIT_CHECK", "QUOTE_APPROVAL");
		assertEquals("Created", root(massage.massageQuotes(env, xml(other))).getAttribute("Status"));
	}

	@Test
	public void descriptionsFollowTheUsersLocaleAndUnmatchedLinesStay() throws Exception {
		// Only the EACH line of LAPTOP-15 matches; the BOX line and the unknown item keep their
		// text.
		String order = "<Order EnterpriseCode=\"ACME\"><OrderLines>"
				+ "<OrderLine><Item ItemID=\"LAPTOP-15\" UnitOfMeasure=\"EACH\" ItemShortDesc=\"old\"/></OrderLine>"
				+ "<OrderLine><Item ItemID=\"LAPTOP-15\" UnitOfMeasure=\"BOX\" ItemShortDesc=\"box\"/></OrderLine>"
				+ "<OrderLine><Item ItemID=\"UNKNOWN\" UnitOfMeasure=\"EACH\" ItemShortDesc=\"kept\"/></OrderLine>"
				+ "</OrderLines></Order>";
		YFCElement out = root(new MassageQuotes().massageQuotes(env, xml(order)));
		assertEquals("Ordinateur portable 15 pouces", out.getElementsByTagName("Item").item(0).getAttribute("ItemShortDesc"));
		assertEquals("box", out.getElementsByTagName("Item").item(1).getAttribute("ItemShortDesc"));
		assertEquals("kept", out.getElementsByTagName("Item").item(2).getAttribute("ItemShortDesc"));

		// A context for a user other than host.user must get the English description.
		YCPContext english = new YCPContext("nobody");
		out = root(new MassageQuotes().massageQuotes(english, xml(order)));
		assertEquals("15 inch laptop", out.getElementsByTagName("Item").item(0).getAttribute("ItemShortDesc"));
	}
}

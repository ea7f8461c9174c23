/*
 * Checks the order-count condition with empty properties and empty data. It must answer true for
 * the two-order example file, and false for both the one-order example and a bare Orders root.
 */
package com.obbenor.integration.sfdc.condition;

import static com.obbenor.integration.sfdc.HostFixture.xml;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obbenor.integration.sfdc.HostFixture;
import com.yantra.ycp.core.YCPContext;

import java.util.HashMap;

import org.junit.Test;

public class YCDNumberOfOrdersCheckTest {

	@Test
	public void trueOnlyForMoreThanOneOrderAtAnyDepth() throws Exception {
		YCPContext env = HostFixture.start();
		YCDNumberOfOrdersCheck check = new YCDNumberOfOrdersCheck();
		// An empty map, so the check runs with no configured option.
		check.setProperties(new HashMap<String, String>());
		HashMap<String, String> data = new HashMap<String, String>();
		assertTrue(check.evaluateCondition(env, "evaluateCondition", data, xml(HostFixture.file("stubs/examples/orders-two.xml"))));
		assertFalse(check.evaluateCondition(env, "evaluateCondition", data, xml(HostFixture.file("stubs/examples/orders-one.xml"))));
		// A root with no order children must give false rather than fail.
		assertFalse(check.evaluateCondition(env, "evaluateCondition", data, xml("<Orders/>")));
	}
}

/*
 * Runs the local billing server with its default unpaid answer and buys the first offer through
 * key presses. It checks the query the wrapper sent, that licence slot 3 stays -1, and that the
 * package list still offers the purchase. Stopping the server in finally frees the port for the
 * next test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Buying while the billing stand-in answers unpaid leaves the wrapper locked. */
public class WrapperUnpaidTest {
	static final int FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	@Test
	public void anOfferAnsweredUnpaidLeavesTheGameLocked() throws Exception {
		BillingStub.start(BillingStub.PORT);
		try {
			MidletHarness.start();
			Metrics c = JJMIDlet.canvas;
			MidletHarness.press(c, LEFT_SOFT);
			MidletHarness.press(c, FIRE);
			assertEquals(Metrics.OFFERS, ScrollArea.getSelectedIndex());
			MidletHarness.press(c, FIRE);
			assertEquals(Metrics.CONFIRM_BUY, ScrollArea.getSelectedIndex());
			MidletHarness.press(c, LEFT_SOFT);
			MidletHarness.press(c, FIRE);
			// Only LEFT_SOFT sends the request from the connect screen; FIRE leaves it open.
			assertEquals("fire does not connect", Metrics.CONNECT, ScrollArea.getSelectedIndex());
			MidletHarness.press(c, LEFT_SOFT);
			MidletHarness.waitFor("the unpaid message", () -> ScrollArea.getSelectedIndex() == Metrics.UNPAID);

			// The server's handler stores each request's query string, so this holds the wrapper's
			// request.
			String query = BillingStub.lastQuery;
			assertTrue(query, query.contains("content=202400") && query.contains("partner=partner-0001")
					&& query.contains("offer=buy"));
			assertEquals(-1, TimeStore.getValue(3));
			MidletHarness.press(c, RIGHT_SOFT);
			// RIGHT_SOFT leads back to the packages, whose first row still offers the purchase,
			// and FIRE on it opens the offers instead of starting play.
			assertEquals("Get the full game (2 tracks)", ScrollArea.items[Metrics.PACKAGES].listBody.labels[0]);
			MidletHarness.press(c, FIRE);
			assertEquals(Metrics.OFFERS, ScrollArea.getSelectedIndex());
			assertFalse(JJMIDlet.running);
		} finally {
			BillingStub.stop();
		}
	}
}

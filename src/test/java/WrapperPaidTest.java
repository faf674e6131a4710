/*
 * Starts the local billing server with paid answers and buys the third offer by key presses. It
 * then checks the licence slots in TimeStore, the subscription text built from them, and that Play
 * starts the game. The finally block stops the server, which also resets its paid flag, so later
 * tests get unpaid answers again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A subscription the stand-in answers paid unlocks play and shows its period and price. */
public class WrapperPaidTest {
	static final int DOWN = -2, FIRE = -5, LEFT_SOFT = -6;

	@Test
	public void aPaidSubscriptionIsStoredAndShown() throws Exception {
		// The server must already be listening on the wrapper's port when the second LEFT_SOFT
		// below sends the request.
		BillingStub.start(BillingStub.PORT);
		BillingStub.setPaid(true);
		try {
			MidletHarness.start();
			Metrics c = JJMIDlet.canvas;
			MidletHarness.press(c, LEFT_SOFT);
			// Same path as in the unpaid test: FIRE opens the offers and DOWN twice picks the
			// third. FIRE opens the confirmation, the first LEFT_SOFT reaches the connect screen
			// and the second sends the request.
			MidletHarness.press(c, FIRE);
			MidletHarness.press(c, DOWN);
			MidletHarness.press(c, DOWN);
			MidletHarness.press(c, FIRE);
			MidletHarness.press(c, LEFT_SOFT);
			MidletHarness.press(c, LEFT_SOFT);
			// The answer arrives after the key press returns, so the test polls until the PAID
			// screen shows.
			MidletHarness.waitFor("the thanks", () -> ScrollArea.getSelectedIndex() == Metrics.PAID);
			assertEquals(4, TimeStore.getValue(3));
			// The server answers "paid 30" for an offer that is neither a rent nor a buy, so
			// renewal lies 30 days after the stored start.
			assertEquals(30 * Metrics.DAY, TimeStore.getValue(2) - TimeStore.getValue(1));

			MidletHarness.press(c, LEFT_SOFT);
			ItemList list = ScrollArea.items[Metrics.PACKAGES].listBody;
			assertEquals("Play", list.labels[0]);
			MidletHarness.press(c, DOWN);
			MidletHarness.press(c, FIRE);
			assertEquals(Metrics.ABO_INFO, ScrollArea.getSelectedIndex());
			String[] begin = TextUtils.dateParts(TimeStore.getValue(1));
			String[] renew = TextUtils.dateParts(TimeStore.getValue(2));
			// dateParts is expected to give dd.MM.yyyy and HH:mm as its two parts.
			assertTrue(begin[0] + " " + begin[1], (begin[0] + " " + begin[1]).matches("\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d"));
			assertEquals("Subscribed on " + begin[0] + " at " + begin[1] + ": 30 days for 1.99 EUR.\nNext renewal on "
					+ renew[0] + " at " + renew[1] + ".", ScrollArea.items[Metrics.ABO_INFO].textBody.text);

			MidletHarness.press(c, LEFT_SOFT);
			MidletHarness.press(c, FIRE);
			assertTrue("Play starts the game", JJMIDlet.running);
		} finally {
			BillingStub.stop();
		}
	}
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the wrapper's jobs rest on: the licence and the service's answers. */
public class WrapperRulesTest {
	@BeforeClass
	public static void startWrapper() {
		MidletHarness.start();
		MidletHarness.waitFor("the welcome screen", () -> ScrollArea.getSelectedIndex() == 0);
	}

	@Test
	public void onlyAStoredPeriodThatIsRunningNowLicenses() {
		long now = System.currentTimeMillis();
		TimeStore.setValue(3, 2);
		TimeStore.setValue(1, now + Metrics.DAY);
		TimeStore.setValue(2, now + 2 * Metrics.DAY);
		assertEquals("a clock set back", 1, Metrics.licenceState());
		TimeStore.setValue(1, now - 2 * Metrics.DAY);
		TimeStore.setValue(2, now - Metrics.DAY);
		assertEquals("an ended rent", 1, Metrics.licenceState());
		Metrics.enter();
		assertEquals(Metrics.RENT_ENDED, ScrollArea.getSelectedIndex());
		TimeStore.setValue(2, now + Metrics.DAY);
		assertEquals(2, Metrics.licenceState());
		TimeStore.setValue(3, -1);
		assertEquals(1, Metrics.licenceState());
	}

	@Test
	public void aMalformedOrMissingAnswerLeavesTheGameLocked() {
		Metrics.applyAnswer("paid soon".getBytes(), 0);
		assertEquals(Metrics.FAILED, ScrollArea.getSelectedIndex());
		assertTrue(ScrollArea.items[Metrics.FAILED].textBody.text.contains("answer could not be read"));
		// no stand-in runs: the request gets no answer
		Metrics.pendingOffer = 1;
		ScrollArea.setSelectedIndex(Metrics.CONNECT);
		MidletHarness.press(JJMIDlet.canvas2, -6);
		MidletHarness.waitFor("the failure", () -> ScrollArea.getSelectedIndex() == Metrics.FAILED
				&& ScrollArea.items[Metrics.FAILED].textBody.text.contains("did not answer"));
		assertEquals(-1, TimeStore.getValue(3));
		assertTrue(Metrics.licenceState() < 2);
	}
}

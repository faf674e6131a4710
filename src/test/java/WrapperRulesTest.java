/*
 * Calls the wrapper's helpers directly: text filling and wrapping, price and date formatting, the
 * licence check on TimeStore's slots, and the handling of bad or missing billing answers.
 * MidletHarness.start runs once before all tests so that fonts and screens exist. The tests share
 * TimeStore and ScrollArea, so the slots one test sets are still there in the next.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the wrapper's jobs rest on: texts, prices, dates, the licence and the service's answers. */
public class WrapperRulesTest {
	@BeforeClass
	public static void startWrapper() {
		MidletHarness.start();
	}

	@Test
	public void placeholdersAreFilledEverywhere() {
		// Every occurrence of the key is replaced, and a text without the key comes back
		// unchanged.
		assertEquals("2.99 EUR or 2.99", TextUtils.replacePlaceholder("{price} EUR or {price}", "{price}", "2.99"));
		assertEquals("no key", TextUtils.replacePlaceholder("no key", "{price}", "2.99"));
	}

	@Test
	public void textWrapsAtSpacesLineBreaksAndLongWords() {
		Font f = Metrics.listFont;
		// A line break always splits, and an empty text still yields one empty line.
		assertArrayEquals(new String[] { "one two", "three" }, TextUtils.wrapText("one two\nthree", f, 1000));
		assertArrayEquals(new String[] { "" }, TextUtils.wrapText("", f, 1000));
		// One pixel narrower than "one two" forces the break at the space.
		int width = f.stringWidth("one two") - 1;
		assertArrayEquals(new String[] { "one", "two" }, TextUtils.wrapText("one two", f, width));
		String word = "abcdefghijklmnopqrstuvwxyz";
		// A word wider than the width is cut into pieces that each fit and join back to the
		// original word.
		String[] pieces = TextUtils.wrapText(word, f, f.stringWidth("abcdefgh"));
		assertTrue(pieces.length > 2);
		StringBuffer joined = new StringBuffer();
		for (int i = 0; i < pieces.length; i++) {
			assertTrue(pieces[i], f.stringWidth(pieces[i]) <= f.stringWidth("abcdefgh"));
			joined.append(pieces[i]);
		}
		assertEquals(word, joined.toString());
	}

	@Test
	public void pricesAndDatesAreFormatted() {
		// The amount is in cents: 299 gives 2.99, 5 gives 0.05 with a leading zero and 1200 gives
		// 12.00.
		assertEquals("2.99", TextUtils.formatPrice(299));
		assertEquals("0.05", TextUtils.formatPrice(5));
		assertEquals("12.00", TextUtils.formatPrice(1200));
		Calendar c = Calendar.getInstance();
		// Calendar's month is zero-based and set in the local zone; the seconds do not appear in
		// the output.
		c.set(2026, Calendar.MARCH, 4, 5, 6, 7);
		assertArrayEquals(new String[] { "04.03.2026", "05:06" }, TextUtils.dateParts(c.getTime().getTime()));
	}

	@Test
	public void onlyAStoredPeriodThatIsRunningNowLicenses() {
		long now = System.currentTimeMillis();
		// Slot 3 holds the licence kind, and slots 1 and 2 hold the period's start and end in
		// milliseconds.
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
		// State 2 is expected only for a start before now and an end after it. A future start, a
		// past end or slot 3 at -1 each give 1.
		assertEquals(2, Metrics.licenceState());
		TimeStore.setValue(3, -1);
		assertEquals(1, Metrics.licenceState());
	}

	@Test
	public void aMalformedOrMissingAnswerLeavesTheGameLocked() {
		// "paid" without a day count is expected to fail with a read error rather than unlock.
		Metrics.applyAnswer("paid soon".getBytes(), 0);
		assertEquals(Metrics.FAILED, ScrollArea.getSelectedIndex());
		assertTrue(ScrollArea.items[Metrics.FAILED].textBody.text.contains("answer could not be read"));
		// no stand-in runs: the request gets no answer
		Metrics.pendingOffer = 1;
		ScrollArea.setSelectedIndex(Metrics.CONNECT);
		MidletHarness.press(JJMIDlet.canvas, -6);
		MidletHarness.waitFor("the failure", () -> ScrollArea.getSelectedIndex() == Metrics.FAILED
				&& ScrollArea.items[Metrics.FAILED].textBody.text.contains("did not answer"));
		assertEquals(-1, TimeStore.getValue(3));
		assertTrue(Metrics.licenceState() < 2);
	}
}

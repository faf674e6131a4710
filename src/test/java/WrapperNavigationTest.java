/*
 * Drives the wrapper's canvas with raw key codes through MidletHarness and, after each press,
 * checks which screen ScrollArea reports as selected and the state of that screen's list or text
 * body. The single test walks from the package list into the terms text and back out through both
 * soft keys, so every assertion depends on the screen the previous press left open.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Up/down, fire and the soft keys move through the wrapper's lists and texts. */
public class WrapperNavigationTest {
	/**
	 * Negative codes, as the harness hands them to the canvas for the phone's non-character keys;
	 * the other wrapper tests use the same values.
	 */
	static final int UP = -1, DOWN = -2, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	@Test
	public void keysMoveThroughListsAndTexts() {
		MidletHarness.start();
		Metrics c = JJMIDlet.canvas;

		MidletHarness.press(c, LEFT_SOFT);
		assertEquals(Metrics.PACKAGES, ScrollArea.getSelectedIndex());
		ItemList list = ScrollArea.items[Metrics.PACKAGES].listBody;
		assertEquals(0, list.selectedIndex);
		MidletHarness.press(c, DOWN);
		assertEquals(1, list.selectedIndex);
		MidletHarness.press(c, DOWN);
		// From row 1 a single DOWN is expected to land on row 3, so row 2 counts as hidden; the UP
		// that follows goes from 3 straight back to 1.
		assertEquals("the hidden row is skipped", 3, list.selectedIndex);
		MidletHarness.press(c, UP);
		assertEquals(1, list.selectedIndex);

		MidletHarness.press(c, FIRE);
		assertEquals(Metrics.TERMS, ScrollArea.getSelectedIndex());
		ScrollArea terms = ScrollArea.items[Metrics.TERMS];
		// The terms text must be taller than its area, or the DOWN presses below would have
		// nothing to scroll.
		assertTrue(terms.textBody.contentHeight > terms.contentHeight);
		assertEquals("a line break in the text starts a line", "Terms of sale.", terms.textBody.lines[0]);
		MidletHarness.press(c, DOWN);
		MidletHarness.press(c, DOWN);
		// Each DOWN is expected to move the text up by one line of listFont: two presses give -2
		// line heights, and one UP takes back one line.
		assertEquals(-2 * TextUtils.fontHeight(Metrics.listFont), terms.textBody.scrollOffset);
		MidletHarness.press(c, UP);
		assertEquals(-TextUtils.fontHeight(Metrics.listFont), terms.textBody.scrollOffset);

		MidletHarness.press(c, LEFT_SOFT);
		assertEquals(Metrics.PACKAGES, ScrollArea.getSelectedIndex());
		MidletHarness.press(c, RIGHT_SOFT);
		assertEquals(Metrics.GOODBYE, ScrollArea.getSelectedIndex());
	}
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The wrapper's first screen, as the emulator starts the suite. */
public class WrapperStartTest {
	@Test
	public void firstScreenIsDrawnFromTheStringsResource() {
		MidletHarness.start();
		ScrollArea screen = ScrollArea.items[0];
		assertEquals("Welcome", screen.title);
		assertEquals("Continue", screen.leftText);
		assertTrue(screen.textBody.text.startsWith("Welcome to the game shop."));

		// The frame is row-major, screenWidth pixels a row.
		int[] px = MidletHarness.frame(JJMIDlet.canvas);
		int w = Metrics.screenWidth;
		// header and footer gradients start at strings 113 and 115 (the display has 16-bit colour)
		assertNear(0x3060A0, px[0]);
		// One row into the footer, at its left edge.
		assertNear(0x3060A0, px[(Metrics.screenHeight - screen.footerHeight + 1) * w]);
		// the welcome text leaves dark pixels in the content area
		int dark = 0;
		for (int y = screen.contentTop; y < screen.contentTop + screen.contentHeight; y++)
			for (int x = 0; x < w; x++)
				if ((px[y * w + x] & 0xFF) < 0x80)
					dark++;
		assertTrue("text drawn: " + dark, dark > 100);
	}

	/**
	 * 16-bit colour keeps 5 or 6 bits a channel, so each channel may be up to 7 off.
	 */
	static void assertNear(int rgb, int pixel) {
		for (int shift = 0; shift < 24; shift += 8)
			assertTrue(Integer.toHexString(pixel), Math.abs((rgb >> shift & 0xFF) - (pixel >> shift & 0xFF)) < 8);
	}
}

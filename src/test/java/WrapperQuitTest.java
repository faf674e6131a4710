import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Quitting the game adds the run and its play time to TimeStore. */
public class WrapperQuitTest {
	@Test
	public void quitRecordsRunCountAndPlayTime() throws Exception {
		MidletHarness.start();
		JJMIDlet.resumeGame();
		// The sleep is the least play time the check below accepts; 10 s leaves room for a slow
		// machine.
		Thread.sleep(300);
		JJMIDlet.quit(false);
		assertTrue(JJMIDlet.exited);
		assertEquals(1, TimeStore.getValue(7));
		long played = TimeStore.getValue(8);
		assertTrue("play time " + played, played >= 300 && played < 10000);
	}
}

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Assert;

/**
 * Starts the suite as the phone does: MicroEmulator's headless host runs JJMIDlet in this JVM, through
 * the system class loader, so a test reads and drives the same classes the emulator runs.
 */
public final class MidletHarness {
	private MidletHarness() {
	}

	/**
	 * Starts JJMIDlet with an empty in-memory record store and the suite's application properties,
	 * and waits until its setup has ended with the first wrapper screen.
	 */
	public static void start() {
		String jad;
		try {
			File file = File.createTempFile("suite", ".jad");
			file.deleteOnExit();
			Files.write(file.toPath(), ("MIDlet-Name: Racer\nMIDlet-Version: 1.0.0\nGame-Name: Racer\n"
				+ "MIDlet-Icon: /icon.png\n").getBytes("UTF-8"));
			jad = file.getPath();
		} catch (IOException e) {
			throw new AssertionError(e);
		}
		// Headless takes the application properties as a file path, so they go to a temporary JAD
		// that is removed when the JVM exits.
		Thread host = new Thread(() -> org.microemu.app.Headless.main(new String[] {
			"--usesystemclassloader", "--resizableDevice", "240", "320", "--propertiesjad", jad, "JJMIDlet" }));
		// --usesystemclassloader makes the MIDlet's statics the very fields the tests read. 240 by
		// 320 is the screen size the race code is laid out for.
		host.setDaemon(true);
		host.start();
		waitFor("the wrapper's first screen", () -> JJMIDlet.initialized && ScrollArea.getSelectedIndex() == 0);
	}

	/** Starts the suite and lets it through the gate as a try does: the game's first menu is up. */
	public static TrickMapScreen startGame() {
		start();
		JJMIDlet.resumeGame();
		waitFor("the game's first screen", () -> MainCanvas.instance != null && MainCanvas.instance.currentScreen != null);
		return (TrickMapScreen) MainCanvas.instance;
	}

	public static void waitFor(String what, BooleanSupplier cond) {
		// The deadline is 10 seconds, polled every 20 ms. Assert.fail throws, so a timeout ends
		// the loop.
		long end = System.currentTimeMillis() + 10000;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				Assert.fail("timed out waiting for: " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// This keeps the interrupt status. Later sleeps then return at once, so the loop
				// runs without pausing until the condition holds or the deadline passes.
				Thread.currentThread().interrupt();
			}
		}
	}

	/** A key press and its release, as the phone's keypad delivers them. */
	public static void press(Canvas c, int keyCode) {
		call(c, "keyPressed", keyCode);
		call(c, "keyReleased", keyCode);
	}

	/** Paints c into an offscreen image of its size and returns the pixels (ARGB, row by row). */
	public static int[] frame(Canvas c) {
		Image image = Image.createImage(c.getWidth(), c.getHeight());
		Graphics g = image.getGraphics();
		call(c, "paint", g);
		int[] pixels = new int[c.getWidth() * c.getHeight()];
		image.getRGB(pixels, 0, c.getWidth(), 0, 0, c.getWidth(), c.getHeight());
		return pixels;
	}

	private static void call(Canvas c, String name, Object arg) {
		try {
			// Only two parameter types are looked for: Graphics for paint, int for the key
			// methods. invoke unboxes the Integer key code.
			Method m = find(c.getClass(), name, arg instanceof Graphics ? Graphics.class : int.class);
			// keyPressed, keyReleased and paint are protected in Canvas.
			m.setAccessible(true);
			m.invoke(c, arg);
		} catch (ReflectiveOperationException e) {
			// This unwraps InvocationTargetException, so the failure shows the MIDlet's own
			// exception.
			throw new AssertionError(name + " failed", e.getCause() != null ? e.getCause() : e);
		}
	}

	private static Method find(Class<?> type, String name, Class<?> param) throws NoSuchMethodException {
		// getDeclaredMethod sees only one class's own methods, so the search walks up to Canvas.
		// The most derived override is found first.
		for (Class<?> t = type; t != null; t = t.getSuperclass()) {
			try {
				return t.getDeclaredMethod(name, param);
			} catch (NoSuchMethodException e) {
				// look in the superclass
			}
		}
		throw new NoSuchMethodException(name);
	}
}

/*
 * Runs the application's lifecycle as a MIDP MIDlet: the first startApp builds the full-screen
 * Metrics canvas, reads prices, URLs and colours from StringTable, loads the icon and logo, and
 * builds the ScrollArea menus. Once resumeGame has set running, later startApp calls are passed on
 * to GameMidlet, while pauseApp records the shown screen so the next startApp can put it back. The
 * static flags running, initialized, destroyed and exited steer these entry points, and exited,
 * set by notifyQuit, makes startApp and pauseApp do nothing afterwards. TimeStore keeps a run
 * count and the total play time across sessions.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * MIDlet JJMIDlet
 */
public class JJMIDlet extends GameMidlet implements CommandListener {
	// Values read from the string table
	public static String partnerId = null;
	public static String serviceUrl = null;
	public static String purchaseUrl = null;
	public static String renewUrl = null;
	/**
	 * Parsed as decimal by loadConfig from string-table entries 1 to 6 and left at 0 until the
	 * first startApp runs it.
	 */
	public static int priceBasic = 0;
	public static int priceExtended = 0;
	public static int priceAbo = 0;
	public static int priceRent = 0;
	public static int aboDurationDays = 0;
	public static int packageCount = 0;

	public static long startTimeMillis = 0;				// Time in milliseconds when the game was started
	
	public static Vector threads = new Vector();
	
	/**
	 * Set by pauseApp, then shown and cleared by the next startApp if a different screen is
	 * current at that time.
	 */
	public static Displayable savedDisplayable = null;
	
	public static Display display = null;
	public static JJMIDlet instance = null;
	public static Metrics canvas = null;
	public static ScreenWorker alternativeWorker = null;
	/**
	 * running is true from resumeGame until destroyApp; initialized guards the one-time setup in
	 * startApp; destroyed lets the body of destroyApp run once; exited makes startApp and pauseApp
	 * skip their work.
	 */
	public static boolean running = false;
	public static boolean initialized = false;
	public static boolean destroyed = false;
	public static boolean exited = false;
	
	public static Image iconImage = null;
	public static Image brandLogo = null;
	public static Image thumbnailImage = null;
	
	public static Hashtable propertyCache = null;
	public static String gameName = null;
	public static String iconPath = null;
	public static String versionString = null;
	
	public void startApp() {
		try {
			if(!exited) {
				// On the first call savedDisplayable is still null, so the short-circuit keeps
				// display, also still null then, from being read.
				if(savedDisplayable != null && display.getCurrent() != savedDisplayable) {
					showScreen(savedDisplayable);
					savedDisplayable = null;
				}
				// After resumeGame, platform resumes go to GameMidlet; its exceptions are dropped
				// so the restored screen stays.
				if(running) {
					try {
						super.startApp();
					} catch(Exception e) {}
				} else if(!initialized) {
					// Setup order matters: the canvas must exist before its size is read and
					// before ScrollArea.setSelectedIndex repaints it, and brandLogo and gameName
					// must be loaded before buildMenus, whose ScrollArea constructors measure
					// them.
					instance = this;
					display = Display.getDisplay(this);
					canvas = new Metrics();
					canvas.setFullScreenMode(true);
				
					// Get screen size
					Metrics.screenWidth = canvas.getWidth();
					Metrics.screenHeight = canvas.getHeight();
					
					// Init text utils
					TextUtils.initFonts();
					
					// Load config values
					loadConfig();
					
					// Init screen
					Metrics.init();
					
					// Show screen
					showScreen(canvas);
					canvas.repaint();
					canvas.serviceRepaints();
					// The canvas is painted synchronously before sound, property and image
					// loading, and the thread priority is lowered only after that.
					Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
					
					TextUtils.initSound();
					
					// Load properties and images
					loadAppProperties();
					
					// loadImage returns null on any failure; a null icon skips scaling and
					// ScrollArea allows for it, while brandLogo's size is read directly by the
					// ScrollArea constructor and paintHeader.
					iconImage = loadImage(iconPath);
					brandLogo = loadImage("/dreiLogo.png");
					
					if(iconImage != null) {
						scaleIconToFit();
					}
					
					running = false;
					destroyed = false;
					initialized = true;
					
					// Build menus
					ScrollArea.buildMenus();
					ScrollArea.setSelectedIndex(0);
				}
			}
		} catch(Exception e) {}
	}
	
	public void pauseApp() {
		savedDisplayable = display.getCurrent();
		if(!exited && running)
			super.pauseApp();
	}
	
	public void destroyApp(boolean unconditional) {
		// While running, the time since resumeGame set startTimeMillis is added to the total in
		// TimeStore key 8, where -1 is read as no value yet; e.g. a stored 60000 plus a 30000 ms
		// session stores 90000.
		if(!destroyed) {
			destroyed = true;
			if(running) {	
				try {
					running = false;
					// Add the time of this session to the stored game time
					long elapsed = TimeStore.getValue(8);
					TimeStore.setValue(8, (elapsed == -1 ? 0 : elapsed) +
						(System.currentTimeMillis() - startTimeMillis));
					
					notifyQuit();
				} catch(Exception e) {}
			} else
				notifyQuit();
		}
	}
	
	/**
	 * Lets other code end the app through the stored instance; destroyApp's destroyed check keeps
	 * a second call from repeating the work.
	 */
	public static void quit(boolean unconditional) {
		instance.destroyApp(unconditional);
	}
	
	public void commandAction(Command c, Displayable s) {
		if(running) {
		}
	}
	
	/**
	 * After TextUtils.shutdown, exited is set before notifyDestroyed so any later startApp or
	 * pauseApp call does nothing; exceptions are dropped.
	 */
	public static void notifyQuit() {
		try {
			TextUtils.shutdown();
			exited = true;
			instance.notifyDestroyed();
		} catch(Exception e) {}
	}
	
	public static void resumeGame() {
		// Clear the selected menu item
		ScrollArea.setSelectedIndex(-1);
		
		// Only the switch from not running to running counts as a new run (TimeStore key 7, -1
		// read as 0, so the first run stores 1) and restarts the session clock that destroyApp
		// reads.
		if(!running) {
			// Count application runs
			long application_runs = TimeStore.getValue(7);
			TimeStore.setValue(7, (application_runs == -1 ? 0 : application_runs) + 1);
			
			startTimeMillis = System.currentTimeMillis();
		}
		
		running = true;
		
		// Call GC
		System.gc();
		
		// With running now true, startApp skips setup and hands on to GameMidlet.startApp.
		instance.startApp();
	}
	
	private static final void loadAppProperties() {
		gameName = instance.getAppProperty("Game-Name");
		iconPath = instance.getAppProperty("MIDlet-Icon");
		// Resource names are made absolute so Image.createImage looks them up from the jar root;
		// e.g. icon.png becomes /icon.png, while null, empty or already absolute values stay as
		// they are.
		if(iconPath != null && iconPath.length() > 0 && iconPath.charAt(0) != '/')
			iconPath = "/" + iconPath;
	}
	
	private static final Image loadImage(String name) {
		try {
			return Image.createImage(name);
		} catch(Exception e) {
			return null;
		}
	}
	
	private static final void scaleIconToFit() {
		// Shrinks until the icon fits within 20% of each screen side, keeping its aspect ratio by
		// integer maths; e.g. on 240x320 the limit is 48x64, and a 96x96 icon becomes 48x48 after
		// one width pass and then fits.
		int maxWidth = (Metrics.screenWidth * 20 / 100);
		int maxHeight = (Metrics.screenHeight * 20 / 100);
		while(iconImage.getWidth() > maxWidth || iconImage.getHeight() > maxHeight) {
			if(iconImage.getWidth() > maxWidth) iconImage =
				TextUtils.scaleImage(iconImage, maxWidth, iconImage.getHeight() * maxWidth / iconImage.getWidth());
			if(iconImage.getHeight() > maxHeight) iconImage =
				TextUtils.scaleImage(iconImage, iconImage.getWidth() * maxHeight / iconImage.getHeight(), maxHeight);
		}
	}
	
	private static final void loadConfig() {
		// A non-numeric entry throws NumberFormatException up to startApp's catch, which stops the
		// rest of setup.
		priceBasic = Integer.parseInt(StringTable.getString(1));
		priceExtended = Integer.parseInt(StringTable.getString(2));
		priceAbo = Integer.parseInt(StringTable.getString(3));
		priceRent = Integer.parseInt(StringTable.getString(4));
		aboDurationDays = Integer.parseInt(StringTable.getString(5));
		packageCount = Integer.parseInt(StringTable.getString(6));
		partnerId = StringTable.getString(7);
		serviceUrl = StringTable.getString(8);
		purchaseUrl = StringTable.getString(9);
		renewUrl = StringTable.getString(10);
		// The {contentid} placeholder in both URLs is filled with a fixed id.
		purchaseUrl = TextUtils.replacePlaceholder(purchaseUrl, "{contentid}", "202400");
		renewUrl = TextUtils.replacePlaceholder(renewUrl, "{contentid}", "202400");
		// Colors are stored as hex strings
		Metrics.headerTextColor = Integer.parseInt(StringTable.getString(107), 16);
		Metrics.footerTextColor = Integer.parseInt(StringTable.getString(108), 16);
		Metrics.detailTextColor = Integer.parseInt(StringTable.getString(109), 16);
		Metrics.infoTextColor = Integer.parseInt(StringTable.getString(110), 16);
		Metrics.bodyTextColor = Integer.parseInt(StringTable.getString(111), 16);
		Metrics.textAccentColor = Integer.parseInt(StringTable.getString(112), 16);
		Metrics.headerBgTop = Integer.parseInt(StringTable.getString(113), 16);
		Metrics.headerBgBottom = Integer.parseInt(StringTable.getString(114), 16);
		Metrics.footerBgTop = Integer.parseInt(StringTable.getString(115), 16);
		Metrics.footerBgBottom = Integer.parseInt(StringTable.getString(116), 16);
		Metrics.infoBgTop = Integer.parseInt(StringTable.getString(117), 16);
		Metrics.infoBg = Integer.parseInt(StringTable.getString(118), 16);
		Metrics.selectionGradientStart = Integer.parseInt(StringTable.getString(119), 16);
		Metrics.selectionGradientEnd = Integer.parseInt(StringTable.getString(120), 16);
		Metrics.selectionColor = Integer.parseInt(StringTable.getString(121), 16);
		Metrics.centeredTextColor = Integer.parseInt(StringTable.getString(122), 16);
		Metrics.scrollArrowColor = Integer.parseInt(StringTable.getString(123), 16);
		Metrics.selectedTextColor = Integer.parseInt(StringTable.getString(124), 16);
		Metrics.normalTextColor = Integer.parseInt(StringTable.getString(125), 16);
		Metrics.dividerColor = Integer.parseInt(StringTable.getString(126), 16);
		Metrics.separatorColor = Integer.parseInt(StringTable.getString(127), 16);
		Metrics.borderColor = Integer.parseInt(StringTable.getString(128), 16);
		Metrics.footerDividerColor = Integer.parseInt(StringTable.getString(129), 16);
	}
	
	public static final void showScreen(Displayable screen) {
		display.setCurrent(screen);
	}
}

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The wrapper's canvas (JJMIDlet.canvas) and its layout. paint draws the screen that
 * ScrollArea.getSelectedIndex() names. Keys act through one set of action codes that buildMenus
 * gives the screens: the left soft key does the screen's optionCode (0 on a list: the selected
 * row's code in actionCodes), fire does the same on a selectable screen, the right soft key does
 * the screen's rightOptionCode (0: nothing).
 */
public class Metrics extends Canvas implements Runnable {
	public static int screenWidth = 0;
	public static int screenHeight = 0;

	// Fonts, set by TextUtils.initFonts
	public static Font headerFont = null;
	public static Font titleFont = null;
	public static Font bodyFont = null;
	public static Font normalFont = null;
	public static Font smallFont = null;
	public static Font listFont = null;

	// Layout, set by init from the screen size
	public static int headerPadding = 0;
	public static int headerImageGap = 0;
	public static int sidePadding = 0;
	public static int titlePadding = 0;
	public static int detailPadding = 0;
	public static int detailImageGap = 0;
	public static int wideExtraWidth = 0;
	public static int footerTextOffset = 0;
	public static int scrollArrowGap = 0;
	public static int scrollArrowSize = 0;
	public static int itemGap = 0;
	public static int hintGap = 0;

	// Colours, read by JJMIDlet.loadConfig (strings 107 to 129)
	public static int headerTextColor = 0;
	public static int footerTextColor = 0;
	public static int detailTextColor = 0;
	public static int infoTextColor = 0;
	public static int bodyTextColor = 0;
	public static int textAccentColor = 0;
	public static int headerBgTop = 0;
	public static int headerBgBottom = 0;
	public static int footerBgTop = 0;
	public static int footerBgBottom = 0;
	public static int infoBgTop = 0;
	public static int infoBg = 0;
	public static int selectionGradientStart = 0;
	public static int selectionGradientEnd = 0;
	public static int selectionColor = 0;
	public static int centeredTextColor = 0;
	public static int scrollArrowColor = 0;
	public static int selectedTextColor = 0;
	public static int normalTextColor = 0;
	public static int dividerColor = 0;
	public static int separatorColor = 0;
	public static int borderColor = 0;
	public static int footerDividerColor = 0;

	// Key codes of the soft keys
	public static final int SOFT_LEFT = -6;
	public static final int SOFT_RIGHT = -7;

	// Screens the controller shows by number (positions in ScrollArea.items)
	public static final int WELCOME = 0, PACKAGES = 1, UNPAID = 2, OFFERS = 3, CONFIRM_BUY = 4,
		RENT_ENDED = 7, OWNED = 8, RENT_INFO = 9, ABO_INFO = 10, PAID = 11, WAITING = 12,
		CONNECT = 13, HELP1 = 14, HELP2 = 15, ABO_ENDED = 16, TERMS = 17, GOODBYE = 18,
		FAILED = 19, ABOUT = 20, CONNECT_RENEW = 21;

	// Offers: 0 buy, 1 rent, 2 subscription, 3 renewal of the subscription
	public static final String[] OFFER_NAMES = { "buy", "rent", "abo", "renew" };
	// The licence state each one gives once paid (kept in TimeStore 3)
	public static final int[] OFFER_STATES = { 3, 2, 4, 4 };
	/**
	 * 86,400,000 milliseconds.
	 */
	public static final long DAY = 24L * 60 * 60 * 1000;
	// How long the billing request may take
	public static final long TIMEOUT = 10000;

	// The offer being paid for
	public static int pendingOffer = 0;

	/**
	 * Paddings and gaps in proportion to the screen (on 240x320: side 8, header 6, arrows 7).
	 */
	public static final void init() {
		// screenWidth and screenHeight have to be set first; at 0, every value falls to its
		// constant part. On 240x320 the others come to: header image gap 8, title and detail
		// padding 5, detail image gap 10, wide extra 30, footer offset 3, arrow gap 3, item gap 5,
		// hint gap 12.
		sidePadding = screenWidth / 40 + 2;
		headerPadding = screenHeight / 80 + 2;
		headerImageGap = screenWidth / 40 + 2;
		titlePadding = screenHeight / 80 + 1;
		detailPadding = screenHeight / 80 + 1;
		detailImageGap = screenWidth / 30 + 2;
		wideExtraWidth = screenWidth / 8;
		footerTextOffset = screenHeight / 120 + 1;
		scrollArrowGap = screenHeight / 160 + 1;
		scrollArrowSize = screenHeight / 60 + 2;
		itemGap = screenHeight / 80 + 1;
		hintGap = screenWidth / 20;
	}

	protected void paint(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, screenWidth, screenHeight);
		int index = ScrollArea.getSelectedIndex();
		// Before the screens are built, or while none is chosen, only string 12 is shown.
		if(ScrollArea.items == null || index < 0) {
			ScrollArea.paintCenteredText(g, StringTable.getString(12));
			return;
		}
		ScrollArea screen = ScrollArea.items[index];
		screen.paintHeader(g);
		screen.paintDetails(g);
		screen.paintImageAndText(g);
		if(screen.type == 0)
			screen.paintList(g);
		else
			screen.paintTextBody(g);
		screen.paintFooter(g);
	}

	protected void keyPressed(int keyCode) {
		int index = ScrollArea.getSelectedIndex();
		if(ScrollArea.items == null || index < 0)
			return;
		ScrollArea screen = ScrollArea.items[index];
		if(keyCode == SOFT_LEFT) {
			// An empty left label turns off both the left soft key and fire.
			if(screen.leftText.length() > 0)
				doAction(screen.optionCode);
			return;
		}
		if(keyCode == SOFT_RIGHT) {
			if(screen.rightOptionCode != 0)
				doAction(screen.rightOptionCode);
			return;
		}
		int action = 0;
		try {
			action = getGameAction(keyCode);
		} catch(Exception e) {}
		if(action == UP) {
			if(screen.type == 0) screen.listBody.selectPrevious();
			else screen.textBody.scrollDown(screen);
		} else if(action == DOWN) {
			if(screen.type == 0) screen.listBody.selectNext();
			else screen.textBody.scrollUp(screen);
		} else if(action == FIRE && screen.selectable && screen.leftText.length() > 0) {
			doAction(screen.optionCode);
		}
	}

	/**
	 * The wrapper's actions, by the codes buildMenus gives the screens and rows.
	 */
	public static final void doAction(int code) {
		// Callers need a chosen screen; a getSelectedIndex below 0 would index outside items.
		ScrollArea screen = ScrollArea.items[ScrollArea.getSelectedIndex()];
		switch(code) {
			case 0:		// the selected row's code
				if(screen.type == 0 && !screen.listBody.allEmpty)
					doAction(screen.listBody.actionCodes[screen.listBody.selectedIndex]);
				break;
			case 1:		// exit: the goodbye screen, whose exit quits
				if(ScrollArea.getSelectedIndex() == GOODBYE)
					JJMIDlet.quit(false);
				else
					ScrollArea.setSelectedIndex(GOODBYE);
				break;
			case 2:		// retry the unpaid offer
				// A renewal retries on its own connect screen.
				ScrollArea.setSelectedIndex(pendingOffer == 3 ? CONNECT_RENEW : CONNECT);
				break;
			case 3:		// no connection wanted
			case 4:		// back
				showPackages();
				break;
			case 5:		// buy, rent, subscribe: ask before connecting
			case 6:
			case 7:
				// Codes 5 to 7 become offers 0 to 2, the indices into OFFER_NAMES and OFFER_STATES
				// that run uses.
				pendingOffer = code - 5;
				ScrollArea.setSelectedIndex(CONNECT);
				break;
			case 8:		// help, page by page
				// Help goes HELP1, HELP2, then back to the packages. From any other screen it
				// starts at HELP1.
				ScrollArea.setSelectedIndex(ScrollArea.getSelectedIndex() == HELP1 ? HELP2 :
					ScrollArea.getSelectedIndex() == HELP2 ? PACKAGES : HELP1);
				break;
			case 9:		// enter the shop
				// The prices go in before enter picks the screen that shows.
				fillOffers();
				enter();
				break;
			case 10:	// connect to the billing service
				ScrollArea.setSelectedIndex(WAITING);
				// The request runs off the key thread. WAITING stays up until applyAnswer picks
				// the next screen.
				new Thread(JJMIDlet.canvas).start();
				break;
			case 11:	// play when licensed, else the offers
				// A state of 2 or more means rented, bought or subscribed.
				if(licenceState() >= 2)
					JJMIDlet.resumeGame();
				else
					ScrollArea.setSelectedIndex(OFFERS);
				break;
			case 12:
				ScrollArea.setSelectedIndex(TERMS);
				break;
			case 13:	// the licence held
				int state = licenceState();
				ScrollArea.setSelectedIndex(state == 2 ? RENT_INFO : state == 4 ? ABO_INFO : state == 3 ? OWNED : PACKAGES);
				break;
			case 14:
				ScrollArea.setSelectedIndex(ABOUT);
				break;
			case 17:	// an offer row: its confirmation screen
			case 18:
			case 19:
				// Codes 17 to 19 show screens 4 to 6, one per offer.
				ScrollArea.setSelectedIndex(CONFIRM_BUY + code - 17);
				break;
			case 20:
				ScrollArea.setSelectedIndex(OFFERS);
				break;
			case 21:	// rent again
				ScrollArea.setSelectedIndex(CONFIRM_BUY + 1);
				break;
			case 22:	// renew the subscription
				pendingOffer = 3;
				ScrollArea.setSelectedIndex(CONNECT_RENEW);
				break;
			default:
				break;
		}
	}

	/**
	 * The licence as TimeStore holds it: 3 bought, 2 rented and 4 subscribed while the stored period
	 * lasts (a clock set back before its start does not count); otherwise not licensed, 1 with a
	 * package count to show, 0 without.
	 */
	public static final int licenceState() {
		long kind = TimeStore.getValue(3);
		long now = System.currentTimeMillis();
		// A purchase never ends and ignores the stored period.
		if(kind == 3)
			return 3;
		// The period runs from its start up to, but not including, its end.
		if((kind == 2 || kind == 4) && TimeStore.getValue(1) <= now && now < TimeStore.getValue(2))
			return (int) kind;
		return JJMIDlet.packageCount > 0 ? 1 : 0;
	}

	/**
	 * The package list in the current licence state.
	 */
	public static final void showPackages() {
		ScrollArea.updateItemLabels(licenceState());
		ScrollArea.rebuildItem(PACKAGES);
		ScrollArea.setSelectedIndex(PACKAGES);
	}

	/**
	 * From the welcome screen: an ended rent or subscription first says so.
	 */
	public static final void enter() {
		long kind = TimeStore.getValue(3);
		// The state still says rent or subscription, but the period is over.
		if(licenceState() < 2 && (kind == 2 || kind == 4))
			ScrollArea.setSelectedIndex(kind == 2 ? RENT_ENDED : ABO_ENDED);
		else
			showPackages();
	}

	/**
	 * Puts the offers and their prices into the offer list and the three confirmation screens.
	 */
	public static final void fillOffers() {
		int[] prices = { JJMIDlet.priceBasic, JJMIDlet.priceRent, JJMIDlet.priceAbo };
		String[] hints = new String[3];
		for(int i = 0; i < 3; i++) {
			// The confirmation texts are strings 49, 53 and 57.
			hints[i] = fillPrice(StringTable.getString(45), prices[i]);
			String text = fillPrice(StringTable.getString(49 + 4 * i), prices[i]);
			text = TextUtils.replacePlaceholder(text, "{extprice}", TextUtils.formatPrice(JJMIDlet.priceExtended));
			text = TextUtils.replacePlaceholder(text, "{daysperabo}", String.valueOf(JJMIDlet.aboDurationDays));
			ScrollArea.items[CONFIRM_BUY + i].textBody.text = text;
			ScrollArea.rebuildItem(CONFIRM_BUY + i);
		}
		ScrollArea.items[OFFERS].listBody.labels = new String[] {
			StringTable.getString(42), StringTable.getString(43), StringTable.getString(44) };
		ScrollArea.items[OFFERS].listBody.hints = hints;
		ScrollArea.rebuildItem(OFFERS);
	}

	private static final String fillPrice(String text, int price) {
		text = TextUtils.replacePlaceholder(text, "{price}", TextUtils.formatPrice(price));
		return TextUtils.replacePlaceholder(text, "{currency}", StringTable.getString(13));
	}

	/**
	 * The billing request of pendingOffer, on its own thread: the answer, or null when none came
	 * in time, goes to applyAnswer for the offer asked (the user may pick another one meanwhile).
	 */
	public void run() {
		// Taken once, so the stored state is for the offer asked, even if pendingOffer changes
		// while waiting.
		int offer = pendingOffer;
		String url = offer == 3 ? JJMIDlet.renewUrl : JJMIDlet.purchaseUrl;
		// A url that already has a query gets "&partner=..."; one without gets "?partner=...".
		url += (url.indexOf('?') < 0 ? "?" : "&") + "partner=" + JJMIDlet.partnerId + "&offer=" + OFFER_NAMES[offer];
		byte[] data = null;
		try {
			// The timeout covers only the read; Connector.open runs before it.
			HttpReadThread reader = new HttpReadThread((HttpConnection) Connector.open(url));
			reader.start();
			long end = System.currentTimeMillis() + TIMEOUT;
			// Polls every 50 ms, for at most TIMEOUT.
			while(!reader.done && System.currentTimeMillis() < end)
				Thread.sleep(50);
			data = reader.data;
		} catch(Exception e) {}
		applyAnswer(data, offer);
	}

	/**
	 * The service answers "paid <days>" or "unpaid". Paid stores the licence (start now, end after
	 * the days; a purchase has no end) and thanks; unpaid says the game stays locked; no answer or
	 * any other answer shows the failure with its reason.
	 */
	public static final void applyAnswer(byte[] data, int offer) {
		// Trimmed so a trailing newline or space does not matter.
		String answer = data == null ? null : new String(data).trim();
		if("unpaid".equals(answer)) {
			ScrollArea.setSelectedIndex(UNPAID);
			return;
		}
		long days = -1;
		try {
			// A null answer throws here and is caught, leaving days at -1.
			if(answer.startsWith("paid "))
				days = Long.parseLong(answer.substring(5).trim());
		} catch(Exception e) {}
		// A negative day count fails like a malformed answer.
		if(days < 0) {
			ScrollArea.items[FAILED].textBody.text = TextUtils.replacePlaceholder(StringTable.getString(99),
				"{reason}", StringTable.getString(answer == null ? 15 : 16));
			ScrollArea.rebuildItem(FAILED);
			ScrollArea.setSelectedIndex(FAILED);
			return;
		}
		long now = System.currentTimeMillis();
		TimeStore.setValue(1, now);
		// "paid 30" ends the period 30 * DAY = 2,592,000,000 ms from now; "paid 0" ends it at
		// once.
		TimeStore.setValue(2, now + days * DAY);
		TimeStore.setValue(3, OFFER_STATES[offer]);
		ScrollArea.setSelectedIndex(PAID);
	}
}

public final class LoaderThread extends Thread {
	private final TrickMapScreen interactive;
	private final int sourceScreenId;

	public LoaderThread(TrickMapScreen intr, int sourceScreenId) {
		this.interactive = intr;
		this.sourceScreenId = sourceScreenId;
	}

	/**
	 * Saves progress, frees game resources and loads the menu background, then returns to a menu;
	 * a NullPointerException anywhere stops the rest silently.
	 */
	public final void run() {
		JJMIDlet.threads.addElement(this);
		try {
			if (!interactive.freePlay && !MainCanvas.extraItemsHidden) {
				interactive.saveProfile();
				((MainCanvas) interactive).saveSettings();
			}
			MainCanvas.gameController.releaseResources();
			// Collecting twice with a yield between gives freed resources a better chance to be
			// reclaimed before the background loads.
			System.gc();
			Thread.yield();
			System.gc();
			interactive.loadBackground();

			interactive.waitForResume();
			((MainCanvas) interactive).pendingKey = 0;
			((MainCanvas) interactive).resetKeyState();

			SoundManager.playSound(0);
			// When extra items are hidden and the game is not paused, both flags flip and are
			// saved first, so this branch runs only once.
			if (MainCanvas.extraItemsHidden && !MainCanvas.paused) {
				MainCanvas.extraItemsHidden = false;
				MainCanvas.paused = true;
				interactive.saveProfile();
				((MainCanvas) interactive).saveSettings();
				interactive.createScreen(4, null);
				MenuScreen ms = ((MainCanvas) interactive).mainMenu;
				if (RequestSigner.urlPrefix != null) {
					((MainCanvas) interactive).loadScreenText(18,
							ms = interactive.createScreen(21, ((MainCanvas) interactive).mainMenu));
				} else {
					((MainCanvas) interactive).loadScreenText(18, ((MainCanvas) interactive).mainMenu);
				}
				((MainCanvas) interactive).currentScreen.focusedItem = null;
				((MainCanvas) interactive).currentScreen.headerItem = new MenuItem(10, 6, ms);

				((MainCanvas) interactive).currentScreen.show();
			} else {
				// Screen 130 is shown first unless in free play or coming from screen 4.
				if (!interactive.freePlay && sourceScreenId != 4) {
					interactive.onScreenShown(interactive.createScreen(130, ((MainCanvas) interactive).mainMenu));
				} else {
					interactive.onScreenShown(((MainCanvas) interactive).mainMenu);
				}
			}
			TrickMapScreen.resetTransition();
			((MainCanvas) interactive).screenState = 2;
			((MainCanvas) interactive).exitRequested = true;
		} catch (NullPointerException th) {
		}
	}
}

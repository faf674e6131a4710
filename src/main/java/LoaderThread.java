/**
 * Runs off the UI thread to leave gameplay and return to the menus. It first saves profile and
 * settings unless in free play or while extraItemsHidden is set, then releases game resources and
 * loads the background. After waitForResume it either builds the screens chained from screen 4
 * (when extraItemsHidden is set and not paused) or shows a menu chosen by freePlay and
 * sourceScreenId, and finally sets screenState and exitRequested for the canvas.
 */
public final class LoaderThread extends Thread {
	private final TrickMapScreen canvas;
	private final int sourceScreenId;

	public LoaderThread(TrickMapScreen canvas, int sourceScreenId) {
		this.canvas = canvas;
		this.sourceScreenId = sourceScreenId;
	}

	public final void run() {
		JJMIDlet.threads.addElement(this);
		try {
			if (!canvas.freePlay && !MainCanvas.extraItemsHidden) {
				canvas.saveProfile();
				canvas.saveSettings();
			}
			MainCanvas.gameController.releaseResources();
			System.gc();
			Thread.yield();
			System.gc();
			canvas.loadBackground();

			// Blocks until the canvas resumes; pendingKey and key state are cleared afterwards so
			// presses made while loading are dropped.
			canvas.waitForResume();
			canvas.pendingKey = 0;
			canvas.resetKeyState();

			SoundManager.playSound(0);
			if (MainCanvas.extraItemsHidden && !MainCanvas.paused) {
				MainCanvas.extraItemsHidden = false;
				MainCanvas.paused = true;
				canvas.saveProfile();
				canvas.saveSettings();
				canvas.createScreen(4, null);
				MenuScreen ms = canvas.mainMenu;
				// Screen 21 is inserted between screen 18 and the main menu only when a request
				// URL prefix exists, and the header item then points to it.
				if (RequestSigner.urlPrefix != null) {
					canvas.loadScreenText(18,
							ms = canvas.createScreen(21, canvas.mainMenu));
				} else {
					canvas.loadScreenText(18, canvas.mainMenu);
				}
				canvas.currentScreen.focusedItem = null;
				canvas.currentScreen.headerItem = new MenuItem(10, 6, ms);

				canvas.currentScreen.show();
			} else {
				if (!canvas.freePlay && sourceScreenId != 4) {
					canvas.onScreenShown(canvas.createScreen(130, canvas.mainMenu));
				} else {
					canvas.onScreenShown(canvas.mainMenu);
				}
			}
			TrickMapScreen.resetTransition();
			canvas.screenState = 2;
			canvas.exitRequested = true;
		} catch (NullPointerException e) {
		}
	}
}

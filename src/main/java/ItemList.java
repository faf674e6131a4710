import javax.microedition.lcdui.Image;

/**
 * Items labelled "empty" take no space and cannot be selected; every layout array is indexed by
 * item position.
 */
public class ItemList {

	public String[] labels = null;
	public String[] hints = null;//descriptions
	public String[][] wrappedLines = null;//each text item is wrapped so it can be displayed properly on the screen
	public int[] lineCenters = null;//y coordinates of the centers for each item in its own frame of reference
	public int[] lineHeights = null;//holds the height for each item
	public int[] actionCodes = null;//action code of each item, for Metrics.doAction
	public int selectedIndex = 0;//position of the currently selected item
	public Image icon = null;//optional image shown before one of the items
	public int iconIndex = 0;// position of item where the icon should be drawn
	public int totalHeight = 0;//entire height of all items
	public boolean allEmpty = false;//if all items are empty
	public int firstIndex = 0, lastIndex = 0;

	public ItemList(String[] labels, String[] hints, Image icon, int iconIndex, int[] actionCodes) {
		this.labels = labels;
		this.hints = hints;
		this.icon = icon;
		this.iconIndex = iconIndex;
		this.actionCodes = actionCodes;
		// Entries for "empty" items stay null or 0 in these arrays.
		lineCenters = new int[this.labels.length];
		wrappedLines = new String[this.labels.length][];
		lineHeights = new int[this.labels.length];

		firstIndex = 0;
		while (firstIndex < this.labels.length && this.labels[firstIndex].equals("empty"))
			++firstIndex;

		lastIndex = this.labels.length - 1;
		while (lastIndex >= 0 && this.labels[lastIndex].equals("empty"))
			--lastIndex;

		// With every label "empty", selectedIndex stays 0 and allEmpty marks that nothing can be
		// chosen.
		if (firstIndex < this.labels.length) {
			selectedIndex = firstIndex;
		} else {
			allEmpty = true;
		}
		for (int i = 0; i < this.labels.length; ++i) {
			if (this.labels[i].equals("empty")) {
				continue;
			}
			if (icon != null && iconIndex == i) {
				totalHeight += icon.getHeight() + Metrics.itemGap;
			}
			// When hints exist, the label width also leaves room for the hint text plus a gap.
			wrappedLines[i] = TextUtils.wrapText(this.labels[i], Metrics.listFont, Metrics.screenWidth - Metrics.sidePadding * 2
					- (this.hints == null ? 0 : TextUtils.textWidth(this.hints[i], Metrics.listFont) + Metrics.hintGap));
			lineHeights[i] = wrappedLines[i].length * TextUtils.fontHeight(Metrics.listFont);
			// Center is measured from the list top, e.g. with totalHeight 40, 2 lines and
			// lineHeight 12, the center is 40 + 12 = 52.
			lineCenters[i] = totalHeight + wrappedLines[i].length * TextUtils.fontHeight(Metrics.listFont) / 2;
			totalHeight += wrappedLines[i].length * TextUtils.fontHeight(Metrics.listFont);
			if (i < lastIndex) {
				totalHeight += Metrics.itemGap;
			}
		}
	}

	/**
	 * Stops at the last non-empty item without wrapping; the repaint is forced before returning.
	 */
	public final void selectNext() {
		int i = selectedIndex;
		while (true) {
			if (++i >= labels.length) {
				return;
			}
			if (!labels[i].equals("empty")) {
				selectedIndex = i;

				JJMIDlet.canvas.repaint();
				JJMIDlet.canvas.serviceRepaints();

				break;
			}
		}
	}

	public final void selectPrevious() {
		int i = selectedIndex;
		while (--i >= 0) {
			if (!labels[i].equals("empty")) {
				selectedIndex = i;
				JJMIDlet.canvas.repaint();
				JJMIDlet.canvas.serviceRepaints();

				return;
			}
		}
	}
}

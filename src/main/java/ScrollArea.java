/*
 * Models one menu screen as a header with logo, a wrapped title band, an optional icon-and-name
 * band, a scrollable body and a two-label footer, and paints each part with its own method. The
 * constructor works out the band heights once from fonts, images and Metrics, so changed texts,
 * images or screen metrics only take effect through rebuildItem or rebuildAll. buildMenus fills
 * the static items array in a fixed order that updateItemLabels relies on, and the static
 * selection index, changed through setSelectedIndex, triggers an immediate canvas repaint. Shared
 * helpers draw anchored text and images, gradients and scroll arrows.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScrollArea {
	/**
	 * Starts at -1 (no selection); startApp sets 0 after buildMenus and resumeGame sets -1 again.
	 */
	private static int selectedIndex = -1;
	
	/**
	 * Index order is relied on: updateItemLabels edits the labels of items[1] and rebuilds
	 * items[9] and items[10].
	 */
	public static ScrollArea[] items = null;
	public static int menuVersion = 0;
	
	public int type = 0;						// 0: list, 1: text
	public String title = null;
	public String leftText = null;
	public String rightText = null;
	/**
	 * Only the body matching type is created; the other stays null, and a type other than 0 or 1
	 * gets no body at all.
	 */
	public ItemList listBody = null;
	public ScrollableText textBody = null;
	public boolean hasImage = false;
	public boolean isWide = false;
	public int optionCode = 0;
	public int rightOptionCode = 0;
	public boolean selectable = false;
	/**
	 * Title and game-name lines are wrapped once in the constructor, so painting only draws them.
	 */
	public String[] wrappedTitle = null;
	public String[] wrappedInfo = null;

	// Sections of user interface
	public int headerHeight = 0;
	public int detailHeight = 0;
	public int footerHeight = 0;
	public int imageAreaHeight = 0;
	public int contentTop = 0;
	public int contentHeight = 0;

	public ScrollArea(int type, String title, String leftText, String rightText,
				String[] labels, String[] hints, Image imageData, int iconIndex, int[] actionCodes, String text,
				boolean hasImage, int optionCode, int rightOptionCode, boolean selectable) {
		this.type = type;
		// Text copies
		this.title = title;
		this.leftText = leftText;
		this.rightText = rightText;
		this.hasImage = hasImage;
		this.optionCode = optionCode;
		this.rightOptionCode = rightOptionCode;
		this.selectable = selectable;

		switch(type) {
			case 0:
				listBody = new ItemList(labels, hints, imageData, iconIndex, actionCodes);
				break;
			case 1:
				textBody = new ScrollableText(text);
				break;
			default:
				break;
		}

		// Initialize interface
		headerHeight = (JJMIDlet.brandLogo.getHeight() > TextUtils.fontHeight(Metrics.headerFont) ? JJMIDlet.brandLogo.getHeight() : TextUtils.fontHeight(Metrics.headerFont)) +
			(2 * Metrics.headerPadding);
		// The header is the taller of the logo and the header font plus padding on both sides,
		// e.g. logo 20, font 16, padding 2 gives 24; title lines wrap to the width inside the side
		// padding and each adds one title-font height.
		wrappedTitle = TextUtils.wrapText(title, Metrics.titleFont, Metrics.screenWidth - (2 * Metrics.sidePadding));
		detailHeight = (wrappedTitle.length * (TextUtils.fontHeight(Metrics.titleFont))) + (2 * Metrics.titlePadding);
		// The icon band is as tall as the taller of the wrapped game name and the icon (0 when
		// there is no icon), plus detailPadding; the name wraps in the width left beside the icon
		// and its gap.
		if(hasImage) {
			wrappedInfo = TextUtils.wrapText(JJMIDlet.gameName, Metrics.bodyFont,
				Metrics.screenWidth - (JJMIDlet.iconImage != null ? JJMIDlet.iconImage.getWidth() + Metrics.detailImageGap : 0) - (2 * Metrics.sidePadding));
			imageAreaHeight = ((wrappedInfo.length * TextUtils.fontHeight(Metrics.bodyFont)) > (JJMIDlet.iconImage != null ? JJMIDlet.iconImage.getHeight() : 0) ?
				(wrappedInfo.length * TextUtils.fontHeight(Metrics.bodyFont)) : JJMIDlet.iconImage != null ? JJMIDlet.iconImage.getHeight() : 0) + Metrics.detailPadding;
		}
		// When both footer labels plus side padding and wideExtraWidth exceed the screen width,
		// the footer switches to smallFont, and footerHeight follows that choice.
		isWide = ((2 * Metrics.sidePadding) + Metrics.wideExtraWidth + TextUtils.textWidth(leftText, Metrics.normalFont) +
			TextUtils.textWidth(rightText, Metrics.normalFont)) > Metrics.screenWidth;
		footerHeight = TextUtils.fontHeight(isWide ? Metrics.smallFont : Metrics.normalFont) + (2 * Metrics.footerTextOffset);
		
		// Initialize content
		this.contentTop = headerHeight + detailHeight + imageAreaHeight + (2 * Metrics.scrollArrowGap) + Metrics.scrollArrowSize;
		// The body leaves room for an arrow with a gap on each side both above and below; e.g.
		// screen 320, header 24, detail 40, no image, footer 20, gap 2, arrow 5 gives contentTop
		// 73 and contentHeight 218, ending 9 pixels above the footer.
		this.contentHeight = Metrics.screenHeight - headerHeight - detailHeight - imageAreaHeight - footerHeight - (4 * Metrics.scrollArrowGap) - (2 *Metrics.scrollArrowSize);
	}
	
	/**
	 * Repaints synchronously, so canvas must already exist. resumeGame passes -1 to clear the
	 * selection.
	 */
	public static final void setSelectedIndex(int index) {
		selectedIndex = index;
		JJMIDlet.canvas.repaint();
		JJMIDlet.canvas.serviceRepaints();
	}
	
	public static final int getSelectedIndex() {
		return selectedIndex;
	}

	public static final void buildMenus() {
		// Texts come from StringTable; list items use the literal "empty" as a label that
		// paintList skips, and text items take their body from a string-table entry, except items
		// 9, 10 and 19, which start blank.
		items = new ScrollArea[] {
			new ScrollArea(1, StringTable.getString(27), StringTable.getString(28),
				"", null, null, null, 0,
				null, StringTable.getString(29), false, 9, 0, true),
			// Package list, its first labels are changed by updateItemLabels
			new ScrollArea(0, StringTable.getString(18), StringTable.getString(19),
				StringTable.getString(20), new String[] {
					StringTable.getString(22) + " (" + JJMIDlet.packageCount + " " + StringTable.getString(14) + ")",
					StringTable.getString(23),
					"empty",
					StringTable.getString(24),
					StringTable.getString(25),
					"empty"
				}, null, JJMIDlet.thumbnailImage, 5,
				new int[] { 11, 12, 13, 8, 14, 15 }, null, true, 0, 1, true),
			new ScrollArea(1, StringTable.getString(30), StringTable.getString(31), StringTable.getString(32),
				null, null, null, 0,
				null, StringTable.getString(33), false, 2, 4, true),
			new ScrollArea(0, StringTable.getString(39), StringTable.getString(40),
				StringTable.getString(41), new String[] {
					"", "", ""
			}, new String[] {
					"", "", ""
			}, null, 0,
			new int[] { 17, 18, 19 }, null, true, 0, 4, true),
			new ScrollArea(1, StringTable.getString(46), StringTable.getString(47),
				StringTable.getString(48), null, null, null, 0,
				null, StringTable.getString(49), false, 5, 4, true),
			new ScrollArea(1, StringTable.getString(50), StringTable.getString(51),
				StringTable.getString(52), null, null, null, 0,
				null, StringTable.getString(53), false, 6, 4, true),
			new ScrollArea(1, StringTable.getString(54), StringTable.getString(55),
				StringTable.getString(56), null, null, null, 0,
				null, StringTable.getString(57), false, 7, 4, true),
			new ScrollArea(1, StringTable.getString(58), StringTable.getString(59),
				StringTable.getString(60), null, null, null, 0,
				null, StringTable.getString(61), false, 21, 1, true),
			new ScrollArea(1, StringTable.getString(62), StringTable.getString(63),
				"", null, null, null, 0,
				null, StringTable.getString(64), false, 4, 0, true),
			// Rent info, text set by updateItemLabels(2)
			new ScrollArea(1, StringTable.getString(65), StringTable.getString(66),
				"", null, null, null, 0,
				null, "", false, 4, 0, true),
			// Abo info, text set by updateItemLabels(4)
			new ScrollArea(1, StringTable.getString(68), StringTable.getString(69),
				"", null, null, null, 0,
				null, "", false, 4, 0, true),
			new ScrollArea(1, StringTable.getString(71), StringTable.getString(72),
				"", null, null, null, 0,
				null, StringTable.getString(73), false, 4, 0, true),
			new ScrollArea(1, StringTable.getString(74), StringTable.getString(75),
				"", null, null, null, 0,
				null, StringTable.getString(76), false, 4, 0, true),
			new ScrollArea(1, StringTable.getString(77), StringTable.getString(78),
				StringTable.getString(79), null, null, null, 0,
				null, StringTable.getString(80), false, 10, 3, false),
			new ScrollArea(1, StringTable.getString(81), StringTable.getString(82),
				"", null, null, null, 0,
				null, StringTable.getString(83), false, 8, 0, true),
			new ScrollArea(1, StringTable.getString(84), StringTable.getString(85),
				"", null, null, null, 0,
				null, StringTable.getString(86), false, 8, 0, true),
			new ScrollArea(1, StringTable.getString(87), StringTable.getString(88),
				StringTable.getString(89), null, null, null, 0,
				null, StringTable.getString(90), false, 22, 1, true),
			new ScrollArea(1, StringTable.getString(91), StringTable.getString(92),
				"", null, null, null, 0,
				null, StringTable.getString(93), false, 4, 0, true),
			new ScrollArea(1, StringTable.getString(94), "",
				StringTable.getString(95), null, null, null, 0,
				null, StringTable.getString(96), false, 0, 1, true),
			new ScrollArea(1, StringTable.getString(97), StringTable.getString(98),
				"", null, null, null, 0,
				null, "", false, 20, 0, true),
			new ScrollArea(1, StringTable.getString(100), StringTable.getString(101),
				"", null, null, null, 0,
				null, StringTable.getString(102), false, 4, 0, true),
			new ScrollArea(1, StringTable.getString(103), StringTable.getString(104),
				StringTable.getString(105), null, null, null, 0,
				null, StringTable.getString(106), false, 10, 3, false)
		};
	}

	/**
	 * Centres logo and header text as one block: the logo's left edge sits at (W - total)/2 and
	 * the text's right edge at (W + total)/2, e.g. W 240 and total 100 give 70 and 170, both
	 * centred vertically in the header.
	 */
	public final void paintHeader(Graphics g) {
		// Draw header background and divider
		fillGradient(g, 0, 0, Metrics.screenWidth, headerHeight, Metrics.headerBgTop, Metrics.headerBgBottom);
		// The divider sits on the header's last pixel row.
		g.setColor(Metrics.dividerColor);
		g.drawLine(0, headerHeight - 1, Metrics.screenWidth, headerHeight - 1);
		// Draw logo and header text centered as one block
		int totalWidth = JJMIDlet.brandLogo.getWidth() + Metrics.headerImageGap +
			TextUtils.textWidth(StringTable.getString(11), Metrics.headerFont);
		drawAlignedImage(g, JJMIDlet.brandLogo, (Metrics.screenWidth - totalWidth) / 2, headerHeight / 2, Graphics.VCENTER | Graphics.LEFT);
		drawAlignedText(g, Metrics.headerTextColor, StringTable.getString(11),
			Metrics.headerFont, (Metrics.screenWidth + totalWidth) / 2, headerHeight / 2, Graphics.VCENTER | Graphics.RIGHT);
	}
	
	/**
	 * Centres the wrapped lines vertically on the whole screen, e.g. three 16-pixel lines on a
	 * 320-pixel screen start at y 136, with each line centred horizontally.
	 */
	public static final void paintCenteredText(Graphics g, String text) {
		String[] wrappedText = TextUtils.wrapText(text, Metrics.listFont, Metrics.screenWidth - (2 * Metrics.sidePadding));
		int y = (Metrics.screenHeight - (wrappedText.length * TextUtils.fontHeight(Metrics.listFont))) / 2;
		for(int i = 0; i < wrappedText.length; i++) {
			drawAlignedText(g, Metrics.centeredTextColor, wrappedText[i], Metrics.listFont,
				Metrics.screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
			y += TextUtils.fontHeight(Metrics.listFont);
		}
	}

	public final void paintDetails(Graphics g) {
		// Draw detail background, separator and text
		g.setColor(Metrics.infoBg);
		g.fillRect(0, headerHeight, Metrics.screenWidth, detailHeight);
		g.setColor(Metrics.infoBgTop);
		g.fillRect(0, headerHeight, Metrics.screenWidth, detailHeight / 2);
		g.setColor(Metrics.separatorColor);
		g.drawLine(0, headerHeight + detailHeight, Metrics.screenWidth, headerHeight + detailHeight);
		g.setColor(Metrics.borderColor);
		g.drawLine(0, headerHeight, Metrics.screenWidth, headerHeight);
		g.drawLine(0, headerHeight + detailHeight - 1, Metrics.screenWidth, headerHeight + detailHeight - 1);
		int y = headerHeight + Metrics.titlePadding;
		for(int i = 0; i < wrappedTitle.length; i++) {
			drawAlignedText(g, Metrics.infoTextColor, wrappedTitle[i], Metrics.titleFont, Metrics.sidePadding,
				y, Graphics.TOP | Graphics.LEFT);
			y += TextUtils.fontHeight(Metrics.titleFont);
		}
	}

	public final void paintImageAndText(Graphics g) {
		if(hasImage) {
			// Draw detail image and info
			if(JJMIDlet.iconImage != null)
				drawAlignedImage(g, JJMIDlet.iconImage, Metrics.sidePadding, headerHeight + detailHeight +
					Metrics.detailPadding + ((imageAreaHeight - Metrics.detailPadding) / 2), Graphics.VCENTER | Graphics.LEFT);
			// y is relative to the band's top at headerHeight + detailHeight; the name block is
			// centred in the space below detailPadding, on the same middle as the icon.
			int y = Metrics.detailPadding + ((imageAreaHeight - Metrics.detailPadding -
				(wrappedInfo.length * TextUtils.fontHeight(Metrics.bodyFont))) / 2);
			for(int i = 0; i < wrappedInfo.length; i++) {
				drawAlignedText(g, Metrics.detailTextColor, wrappedInfo[i], Metrics.bodyFont,
					Metrics.sidePadding + (JJMIDlet.iconImage != null ? (JJMIDlet.iconImage.getWidth() + Metrics.detailImageGap) : 0),
					headerHeight + detailHeight + y, Graphics.TOP | Graphics.LEFT);
				y += TextUtils.fontHeight(Metrics.bodyFont);
			}
		}
	}

	public final void paintFooter(Graphics g) {
		// Draw footer background, divider and text
		fillGradient(g, 0, Metrics.screenHeight - footerHeight, Metrics.screenWidth, footerHeight, Metrics.footerBgTop, Metrics.footerBgBottom);
		g.setColor(Metrics.footerDividerColor);
		g.drawLine(0, Metrics.screenHeight - footerHeight, Metrics.screenWidth, Metrics.screenHeight - footerHeight);
		drawAlignedText(g, Metrics.footerTextColor, leftText,
			(isWide ? Metrics.smallFont : Metrics.normalFont),
			Metrics.sidePadding, Metrics.screenHeight - footerHeight + Metrics.footerTextOffset, Graphics.TOP | Graphics.LEFT);
		drawAlignedText(g, Metrics.footerTextColor, rightText,
			(isWide ? Metrics.smallFont : Metrics.normalFont),
			Metrics.screenWidth - Metrics.sidePadding, Metrics.screenHeight - footerHeight + Metrics.footerTextOffset, Graphics.TOP | Graphics.RIGHT);
	}

	public final void paintList(Graphics g) {
		// When listBody.allEmpty is set nothing is drawn, not even arrows; the arrows show while
		// the selection is past firstIndex or before lastIndex.
		if(!listBody.allEmpty) {
			paintScrollArrows(g, listBody.selectedIndex > listBody.firstIndex, listBody.selectedIndex < listBody.lastIndex,
				contentTop, contentHeight);
			g.setClip(0, contentTop, Metrics.screenWidth, contentHeight);
			int y;
			// A list that fits starts at the body's top; otherwise it is shifted so the selected
			// line's centre, read from lineCenters as an offset from the list's top, lands
			// mid-body, clamped so the list neither starts below contentTop nor ends above the
			// body's bottom; e.g. top 60, height 100, centre 150, total 300 give y -40, inside the
			// range -140 to 60.
			if(listBody.totalHeight <= contentHeight)
				y = contentTop;
			else {
				// Keep the selected item near the middle of the content area
				y = ((contentTop - listBody.lineCenters[listBody.selectedIndex]) + (contentHeight / 2));
				if(y > contentTop) y = contentTop;
				else if(y < contentTop + contentHeight - listBody.totalHeight) y = contentTop + contentHeight - listBody.totalHeight;
			}
			// Labels equal to "empty" take no space; the icon, if any, is drawn above the label at
			// iconIndex and pushes it down by its height plus itemGap.
			for(int i = 0; i < listBody.labels.length; i++) {
				if(!listBody.labels[i].equals("empty")) {
					if(listBody.icon != null) {
						if(listBody.iconIndex == i) {
							drawAlignedImage(g, listBody.icon, 0, y, Graphics.TOP | Graphics.LEFT);
							y += (listBody.icon.getHeight() + Metrics.itemGap);
						}
					}
					// Highlight: a solid bar overlaid by two half-height gradients; the lower one
					// starts at height minus half so it ends on the bar's last row, and with odd
					// heights the middle row keeps the solid colour.
					if(listBody.selectedIndex == i) {
						g.setColor(Metrics.selectionColor);
						g.fillRect(0, y, Metrics.screenWidth, listBody.lineHeights[i]);
						fillGradient(g, 0, y, Metrics.screenWidth, listBody.lineHeights[i] / 2,
							Metrics.selectionGradientStart, Metrics.selectionColor);
						fillGradient(g, 0, y + listBody.lineHeights[i] - (listBody.lineHeights[i] / 2), Metrics.screenWidth,
							listBody.lineHeights[i] / 2, Metrics.selectionColor, Metrics.selectionGradientEnd);
					}
					// A hint is right-aligned on the first row of its item.
					if(listBody.hints != null)
						drawAlignedText(g, (listBody.selectedIndex == i ? Metrics.selectedTextColor : Metrics.normalTextColor),
							listBody.hints[i], Metrics.listFont, Metrics.screenWidth - Metrics.sidePadding,
							y, Graphics.TOP | Graphics.RIGHT);
					for(int ix = 0; ix < listBody.wrappedLines[i].length; ix++) {
						drawAlignedText(g, (listBody.selectedIndex == i ? Metrics.selectedTextColor : Metrics.normalTextColor),
							listBody.wrappedLines[i][ix], Metrics.listFont, Metrics.sidePadding,
							y, Graphics.TOP | Graphics.LEFT);
						y += TextUtils.fontHeight(Metrics.listFont);
					}
					// itemGap goes between entries only, not after the last array entry.
					if(i < listBody.labels.length - 1) y += Metrics.itemGap;
				}
			}
			// The clip is reset to the full screen so later painting is not cut to the body area.
			g.setClip(0, 0, Metrics.screenWidth, Metrics.screenHeight);
		}
	}

	public final void paintTextBody(Graphics g) {
		// Draw main text
		g.setClip(0, contentTop, Metrics.screenWidth, contentHeight);
		// A negative scrollOffset moves the text up; each line takes one font height plus itemGap.
		int y = contentTop + textBody.scrollOffset;
		for(int i = 0; i < textBody.lines.length; i++) {
			drawAlignedText(g, Metrics.bodyTextColor, textBody.lines[i],
				Metrics.listFont, Metrics.sidePadding, y, Graphics.TOP | Graphics.LEFT);
			y += TextUtils.fontHeight(Metrics.listFont) + Metrics.itemGap;
		}
		g.setClip(0, 0, Metrics.screenWidth, Metrics.screenHeight);
		// Arrows appear only when the text is taller than the body: the upper one once scrolled,
		// the lower one until the offset reaches contentHeight minus the text height.
		if(textBody.contentHeight > contentHeight)
			paintScrollArrows(g, textBody.scrollOffset < 0,
				textBody.scrollOffset > contentHeight - textBody.contentHeight, contentTop, contentHeight);
	}

	/**
	 * Draws filled triangles one pixel row at a time, row i spanning 2i+1 pixels around the screen
	 * centre, so size 5 gives rows of 1, 3, 5, 7 and 9 pixels; the upper arrow ends gap pixels
	 * above top and points up, the lower starts gap pixels below the body and points down.
	 */
	private static final void paintScrollArrows(Graphics g, boolean showUpper, boolean showLower, int top, int height) {
		g.setColor(Metrics.scrollArrowColor);
		if(showUpper) {
			for(int i = 0; i < Metrics.scrollArrowSize; i++)
				g.drawLine(Metrics.screenWidth / 2 - i,
					top - Metrics.scrollArrowGap - Metrics.scrollArrowSize + i,
					Metrics.screenWidth / 2 + i,
					top - Metrics.scrollArrowGap - Metrics.scrollArrowSize + i);
		}
		if(showLower) {
			for(int i = 0; i < Metrics.scrollArrowSize; i++)
				g.drawLine(Metrics.screenWidth / 2 - i,
					top + height + Metrics.scrollArrowGap + Metrics.scrollArrowSize - 1 - i,
					Metrics.screenWidth / 2 + i,
					top + height + Metrics.scrollArrowGap + Metrics.scrollArrowSize - 1 - i);
		}
	}

	/**
	 * Turns the anchor into a top-left position itself and then draws with TOP|LEFT using
	 * TextUtils' measurements; e.g. a 40-pixel-wide string anchored HCENTER at x 120 is drawn from
	 * x 100. Anchor bits not tested here, such as BASELINE, have no effect.
	 */
	public static final void drawAlignedText(Graphics g, int color, String text, Font font, int x, int y, int anchor) {
		int width = TextUtils.textWidth(text, font);
		int height = TextUtils.fontHeight(font);
		if((anchor & Graphics.HCENTER) != 0) x -= width / 2;
		if((anchor & Graphics.RIGHT) != 0) x -= width;
		if((anchor & Graphics.VCENTER) != 0) y -= height / 2;
		if((anchor & Graphics.BOTTOM) != 0) y -= height;
		g.setFont(font);
		g.setColor(color);
		g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Same anchor conversion as drawAlignedText, using the image's own width and height.
	 */
	public static final void drawAlignedImage(Graphics g, Image image, int x, int y, int anchor) {
		int width = image.getWidth();
		int height = image.getHeight();
		if((anchor & Graphics.HCENTER) != 0) x -= width / 2;
		if((anchor & Graphics.RIGHT) != 0) x -= width;
		if((anchor & Graphics.VCENTER) != 0) y -= height / 2;
		if((anchor & Graphics.BOTTOM) != 0) y -= height;
		g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
	}
	
	/**
	 * Interpolates each colour channel separately per row with truncating division, so the last
	 * row stops one step short of toColor; e.g. black to 0xFF0000 over 4 rows gives red 0, 63, 127
	 * and 191. Negative channel differences keep their sign through the shift, and a height of 0
	 * or less draws nothing.
	 */
	public static final void fillGradient(Graphics g, int x, int y, int width, int height, int fromColor, int toColor) {
		for(int i = 0; i < height; i++) {
			g.setColor((((((toColor & 0xFF0000) - (fromColor & 0xFF0000)) >> 16) * i / height) << 16) + (fromColor & 0xFF0000) +
				(((((toColor & 0x00FF00) - (fromColor & 0x00FF00)) >> 8) * i / height) << 8) + (fromColor & 0x00FF00) +
				(((((toColor & 0x0000FF) - (fromColor & 0x0000FF)) >> 0) * i / height) << 0) + (fromColor & 0x0000FF));
			g.drawLine(x, y + i, x + width - 1, y + i);
		}
	}
	
	/**
	 * Re-runs every item's constructor so all layouts follow the current texts and metrics.
	 */
	public static final void rebuildAll() {
		for(int i = 0; i < items.length; i++) {
			rebuildItem(i);
		}
	}
	
	/**
	 * Replaces the entry with a fresh ScrollArea built from the old one's fields, so heights and
	 * wrapped text follow changed text or metrics; state not passed to the constructor, such as
	 * textBody.scrollOffset, is not carried over.
	 */
	public static final void rebuildItem(int index) {
		items[index] = new ScrollArea(items[index].type, items[index].title, items[index].leftText, items[index].rightText,
			items[index].type == 0 ? items[index].listBody.labels : null,
			items[index].type == 0 ? items[index].listBody.hints : null,
			items[index].type == 0 ? items[index].listBody.icon : null,
			items[index].type == 0 ? items[index].listBody.iconIndex : 0,
			items[index].type == 0 ? items[index].listBody.actionCodes : null,
			items[index].type == 1 ? items[index].textBody.text : null,
			items[index].hasImage, items[index].optionCode, items[index].rightOptionCode,
			items[index].selectable
		);
	}
	
	/**
	 * Cases 0 to 4 rewrite the first three labels of the package list in place without rebuilding
	 * item 1; cases 2 and 4 also fill the rent or abo text template from TimeStore keys 1 and 2
	 * and rebuild item 9 or 10 so the new text is laid out. Other values do nothing.
	 */
	public static final void updateItemLabels(int index) {
		switch(index) {
			case 0:
				items[1].listBody.labels[0] = StringTable.getString(22);
				items[1].listBody.labels[1] = StringTable.getString(23);
				items[1].listBody.labels[2] = "empty";
				break;
			case 1:
				items[1].listBody.labels[0] = StringTable.getString(22) + " (" + JJMIDlet.packageCount
					+ " " + StringTable.getString(14) + ")";
				items[1].listBody.labels[1] = StringTable.getString(23);
				items[1].listBody.labels[2] = "empty";
				break;
			case 2:
				items[1].listBody.labels[0] = StringTable.getString(21);
				items[1].listBody.labels[1] = "empty";
				items[1].listBody.labels[2] = StringTable.getString(26);
				long rentStart = TimeStore.getValue(1);
				long rentEnd   = TimeStore.getValue(2);
				String[] rentStartDate = TextUtils.dateParts(rentStart);
				String[] rentEndDate = TextUtils.dateParts(rentEnd);
				// Duration in days
				String rentDuration = new Long((rentEnd - rentStart) / (24 * 60 * 60 * 1000)).toString();
				String info2_rent = StringTable.getString(67);
				info2_rent = TextUtils.replacePlaceholder(info2_rent, "{beginrentdate}", rentStartDate[0]);
				info2_rent = TextUtils.replacePlaceholder(info2_rent, "{beginrenttime}", rentStartDate[1]);
				info2_rent = TextUtils.replacePlaceholder(info2_rent, "{rentduration}", rentDuration);
				info2_rent = TextUtils.replacePlaceholder(info2_rent, "{endrentdate}", rentEndDate[0]);
				info2_rent = TextUtils.replacePlaceholder(info2_rent, "{endrenttime}", rentEndDate[1]);
				items[9].textBody.text = info2_rent;
				rebuildItem(9);
				break;
			case 3:
				items[1].listBody.labels[0] = StringTable.getString(21);
				items[1].listBody.labels[1] = "empty";
				items[1].listBody.labels[2] = StringTable.getString(26);
				break;
			case 4:
				items[1].listBody.labels[0] = StringTable.getString(21);
				items[1].listBody.labels[1] = "empty";
				items[1].listBody.labels[2] = StringTable.getString(26);
				long aboStart = TimeStore.getValue(1);
				long aboEnd = TimeStore.getValue(2);
				String[] aboStartDate = TextUtils.dateParts(aboStart);
				String[] aboEndDate = TextUtils.dateParts(aboEnd);
				String info2_abo = StringTable.getString(70);
				info2_abo = TextUtils.replacePlaceholder(info2_abo, "{beginabodate}", aboStartDate[0]);
				info2_abo = TextUtils.replacePlaceholder(info2_abo, "{beginabotime}", aboStartDate[1]);
				info2_abo = TextUtils.replacePlaceholder(info2_abo, "{renewabodate}", aboEndDate[0]);
				info2_abo = TextUtils.replacePlaceholder(info2_abo, "{renewabotime}", aboEndDate[1]);
				// aboDurationDays and priceAbo come from loadConfig; the currency text is
				// string-table entry 13.
				info2_abo = TextUtils.replacePlaceholder(info2_abo, "{daysperabo}", new Integer(JJMIDlet.aboDurationDays).toString());
				info2_abo = TextUtils.replacePlaceholder(info2_abo, "{currency}", StringTable.getString(13));
				info2_abo = TextUtils.replacePlaceholder(info2_abo, "{price}", TextUtils.formatPrice(JJMIDlet.priceAbo));
				items[10].textBody.text = info2_abo;
				rebuildItem(10);
				break;
			default:
				break;
		}
	}
}

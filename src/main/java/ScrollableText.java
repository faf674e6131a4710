/**
 * Wraps text to the screen width minus side padding and scrolls it one font line per call.
 * scrollOffset stays between area.contentHeight - contentHeight and 0. For example, with 100 px of
 * text in a 60 px area the range is -40 to 0. Text that fits never scrolls, and each change forces
 * an immediate repaint.
 */
public class ScrollableText {
	public String[] lines = null;
	public String text = null;
	public int contentHeight = 0;
	public int scrollOffset = 0;

	public ScrollableText(String text) {
		this.text = text;
		this.lines = TextUtils.wrapText(this.text, Metrics.listFont, Metrics.screenWidth - 2 * Metrics.sidePadding);
		this.contentHeight = this.lines.length * TextUtils.fontHeight(Metrics.listFont) + (this.lines.length - 1) * Metrics.itemGap;
	}

	public final void scrollUp(ScrollArea area) {
		if (contentHeight > area.contentHeight) {
			scrollOffset -= TextUtils.fontHeight(Metrics.listFont);
			if (scrollOffset < area.contentHeight - contentHeight) {
				scrollOffset = area.contentHeight - contentHeight;
			}
			JJMIDlet.canvas.repaint();
			JJMIDlet.canvas.serviceRepaints();
		}
	}

	public final void scrollDown(ScrollArea area) {
		if (contentHeight > area.contentHeight) {
			scrollOffset += TextUtils.fontHeight(Metrics.listFont);
			if (scrollOffset > 0) {
				scrollOffset = 0;
			}
			JJMIDlet.canvas.repaint();
			JJMIDlet.canvas.serviceRepaints();
		}
	}
}

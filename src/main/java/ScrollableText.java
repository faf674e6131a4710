/**
 * scrollOffset is 0 or negative; it ranges from viewHeight - contentHeight up to 0.
 */
public class ScrollableText {
	public String[] lines = null;
	public String text = null;
	public int contentHeight = 0;
	public int scrollOffset = 0;

	public ScrollableText(String text) {
		this.text = text;
		this.lines = TextUtils.wrap(this.text, Metrics.fontId, Metrics.screenWidth - 2 * Metrics.margin);
		// The spacing counts only gaps between lines, so n lines get n - 1 gaps.
		this.contentHeight = this.lines.length * TextUtils.lineHeight(Metrics.fontId) + (this.lines.length - 1) * Metrics.itemSpacing;
	}

	public final void scrollUp(ScrollArea ins) {
		if (contentHeight > ins.viewHeight) {
			scrollOffset -= TextUtils.lineHeight(Metrics.fontId);
			if (scrollOffset < ins.viewHeight - contentHeight) {
				scrollOffset = ins.viewHeight - contentHeight;
			}
			JJMIDlet.canvas.repaint();
			JJMIDlet.canvas.serviceRepaints();
		}
	}

	public final void scrollDown(ScrollArea ins) {
		if (contentHeight > ins.viewHeight) {
			scrollOffset += TextUtils.lineHeight(Metrics.fontId);
			if (scrollOffset > 0) {
				scrollOffset = 0;
			}
			JJMIDlet.canvas.repaint();
			JJMIDlet.canvas.serviceRepaints();
		}
	}
}

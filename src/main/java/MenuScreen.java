import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A menu or text screen of the game: lays out its items, draws them with BitmapFont font 0 (font 1
 * for the selection) and the soft keys at the bottom, and turns keys into item actions.
 */
public class MenuScreen {
    public static MainCanvas canvas;

    // Graphics anchor of the items: HCENTER (1) centres them, otherwise they start at the left
    public int anchor = Graphics.LEFT | Graphics.TOP;

    public int y;

    public int width;

    public int height;

    // 1 text screen (scrolls), 2 drawn under the canvas's paint lock, 128 key repeat,
    // 0x100000 name entry
    public int flags;

    public int type;

    // keys other than the soft keys stay with NameEntry
    public boolean persistent;

    public boolean needsRefresh;

    // NameEntry edits on this screen: its input item draws the name
    public boolean active;

    // left soft key
    public MenuItem titleItem;

    // right soft key, unless focusedItem takes its place
    public MenuItem backItem;

    public MenuItem focusedItem;

    // left soft key of a screen without titleItem
    public MenuItem headerItem;

    public MenuItem style;

    Vector items = new Vector();

    int selected = -1;

    private int scroll;

    private int contentHeight;

    public MenuScreen(int width, int height, MenuItem style, MenuItem header) {
        this.width = width;
        this.height = height;
        this.style = style;
        this.headerItem = header;
    }

    public MenuItem addItem(MenuItem item) {
        items.addElement(item);
        if (item.style == 3) {
            persistent = true;
        }
        return item;
    }

    public MenuItem addItem(MenuItem item, int action) {
        item.action = action;
        return addItem(item);
    }

    public MenuItem addItem(int kind, String text, boolean wrap) {
        MenuItem item = new MenuItem(kind, -1, text);
        item.wrap = wrap;
        return addItem(item);
    }

    public MenuItem addItem(int kind, Image[] images, boolean wrap) {
        MenuItem item = new MenuItem(kind, -1, null);
        item.images = images;
        return addItem(item);
    }

    public MenuItem addItem(int kind, int textId, Object target) {
        return addItem(new MenuItem(kind, textId, target));
    }

    private static int lineHeight() {
        // One text line is font 0's height plus 3 pixels of spacing.
        return BitmapFont.getHeight(0) + 3;
    }

    private int barHeight() {
        // The soft key bar is one line plus 4 pixels.
        return lineHeight() + 4;
    }

    private MenuItem item(int i) {
        return (MenuItem) items.elementAt(i);
    }

    /** Places the items one under another from y, breaking paragraphs to the screen's width. */
    public void layout() {
        int lh = lineHeight();
        // A 4-pixel margin sits above the first item, and the same gap separates the items.
        int top = y + 4;
        for (int i = 0; i < items.size(); ++i) {
            MenuItem item = item(i);
            int h;
            if (item.images != null) {
                h = item.images[0].getHeight();
            } else if (item.style == 3) {
                item.lines = new String[] { item.getLabel() };
                // Two lines: the label and, under it, NameEntry's name, whose bottom line draw
                // puts at item.y + 2 * lh.
                h = 2 * lh;
            } else {
                // 16 leaves 8 pixels at each side, matching the left text indent in draw.
                item.lines = item.wrap ? wrap(item.getLabel(), width - 16) : new String[] { item.getLabel() };
                h = item.lines.length * lh;
            }
            item.height = h + canvas.getExtraHeight(item);
            item.y = top;
            top += item.height + 4;
        }
        // The bottom of the content, including the last gap; handleKey clamps text scrolling to
        // it.
        contentHeight = top;
        // A selection past the end or on an unselectable item is dropped. move(1) from -1 then
        // picks the first selectable item; with none, the selection stays -1.
        if (selected >= items.size() || selected >= 0 && !item(selected).selectable()) {
            selected = -1;
        }
        if (selected < 0) {
            move(1);
        }
        needsRefresh = false;
    }

    private static String[] wrap(String text, int maxWidth) {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        int start = 0;
        // The <= takes the last word too, after the last space; start only passes the length after
        // that word. "a b" gives the words "a" and "b", and an empty text gives one empty line.
        while (start <= text.length()) {
            int end = text.indexOf(' ', start);
            if (end < 0) {
                end = text.length();
            }
            String word = text.substring(start, end);
            // A word wider than maxWidth still gets a line of its own, since only a non-empty line
            // is broken.
            if (line.length() > 0 && BitmapFont.stringWidth(0, line.toString() + " " + word) > maxWidth) {
                lines.addElement(line.toString());
                line.setLength(0);
            }
            if (line.length() > 0) {
                line.append(' ');
            }
            line.append(word);
            start = end + 1;
        }
        lines.addElement(line.toString());
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /** Lays the screen out again on the next draw (the labels or soft keys changed). */
    public void refresh() {
        needsRefresh = true;
    }

    /** Drops the selection and scroll position and lays the screen out with the current texts. */
    public void reset() {
        selected = -1;
        scroll = 0;
        layout();
    }

    /** Gets the screen ready to be shown: laid out, with its selection in view. */
    public void show() {
        layout();
        scrollToSelection();
    }

    public void draw(Graphics g) {
        if (needsRefresh) {
            layout();
        }
        int lh = lineHeight();
        int view = height - barHeight();
        // Centred items draw at x 0 from a middle origin; left-aligned ones draw at 8 from the
        // screen's edge.
        int x = (anchor & Graphics.HCENTER) != 0 ? width >> 1 : 0;
        int textX = (anchor & Graphics.HCENTER) != 0 ? 0 : 8;
        int textAnchor = (anchor & Graphics.HCENTER) != 0 ? Graphics.HCENTER | Graphics.TOP : Graphics.LEFT | Graphics.TOP;
        g.setClip(0, 0, width, view);
        // Items keep content coordinates. The scroll is undone before the soft keys are drawn.
        g.translate(x, -scroll);
        for (int i = 0; i < items.size(); ++i) {
            MenuItem item = item(i);
            boolean isSelected = i == selected;
            canvas.drawSelection(g, anchor, this, item, isSelected);
            if (item.images != null) {
                g.drawImage(item.images[isSelected ? 1 : 0], textX, item.y, textAnchor);
            } else {
                int font = isSelected ? 1 : 0;
                for (int k = 0; k < item.lines.length; ++k) {
                    BitmapFont.drawString(font, item.lines[k], textX, item.y + k * lh, textAnchor);
                }
                if (item.style == 3 && active) {
                    // NameEntry draws its characters left of (baseX, baseY) on their bottom line
                    int nameWidth = BitmapFont.charsWidth(NameEntry.fontIndex, NameEntry.chars, 0, NameEntry.len + 1);
                    // A centred name is centred on the width of its first len + 1 characters.
                    int dx = (anchor & Graphics.HCENTER) != 0 ? -(nameWidth >> 1) : textX;
                    // Puts NameEntry's baseY on the item's bottom line.
                    int dy = item.y + 2 * lh - NameEntry.baseY;
                    g.translate(dx, dy);
                    NameEntry.draw();
                    g.translate(-dx, -dy);
                }
            }
        }
        g.translate(-x, scroll);
        g.setClip(0, 0, width, height);
        MenuItem left = leftItem();
        MenuItem right = rightItem();
        if (left != null || right != null) {
            g.setColor(0x202040);
            g.fillRect(0, view, width, height - view);
            if (left != null) {
                BitmapFont.drawString(0, left.getLabel(), 3, view + 2, Graphics.LEFT | Graphics.TOP);
            }
            if (right != null) {
                BitmapFont.drawString(0, right.getLabel(), width - 3, view + 2, Graphics.RIGHT | Graphics.TOP);
            }
        }
    }

    private MenuItem leftItem() {
        return titleItem != null ? titleItem : headerItem;
    }

    private MenuItem rightItem() {
        return focusedItem != null ? focusedItem : backItem;
    }

    public void handleKey(int key) {
        if (key == -6) {
            MenuItem left = leftItem();
            // a plain "select" soft key acts on the selected item
            if (left != null && left.action == 0 && left.target == null && selected >= 0) {
                left = item(selected);
            }
            activate(left);
            return;
        }
        if (key == -7) {
            MenuItem right = rightItem();
            // NameEntry's delete key (command 56) only edits
            if (right != null && right.command != 56) {
                activate(right);
            }
            return;
        }
        int gameAction = 0;
        try {
            // Codes that match no key throw; the action then stays 0 and the key does nothing.
            gameAction = canvas.getGameAction(key);
        } catch (IllegalArgumentException e) {
        }
        // Key code -5 counts as fire, whatever getGameAction maps it to.
        if (key == -5) {
            gameAction = Canvas.FIRE;
        }
        if (gameAction == Canvas.UP || gameAction == Canvas.DOWN) {
            int d = gameAction == Canvas.UP ? -1 : 1;
            if ((flags & 1) != 0) {
                // Scrolls one line at a time between 0 and contentHeight minus the view. Content
                // shorter than the view stays at 0.
                scroll = Math.max(0, Math.min(contentHeight - (height - barHeight()), scroll + d * lineHeight()));
            } else {
                move(d);
                scrollToSelection();
            }
        } else if (gameAction == Canvas.LEFT || gameAction == Canvas.RIGHT) {
            if (selected >= 0 && item(selected).labels != null) {
                change(item(selected), gameAction == Canvas.LEFT ? -1 : 1);
            }
        } else if (gameAction == Canvas.FIRE && selected >= 0) {
            MenuItem item = item(selected);
            if (item.labels != null) {
                change(item, 1);
            } else {
                activate(item);
            }
        }
    }

    // an option item's value steps round its labels
    private void change(MenuItem item, int d) {
        int n = item.labels.length;
        // Adding n keeps the sum non-negative: with 3 labels, value 0 stepped back gives 2.
        item.value = (item.value + d + n) % n;
        // Only the item's line is rebuilt; its height stays as layout set it.
        item.lines = new String[] { item.getLabel() };
        canvas.handleAction(item, this);
    }

    /** Hands the item to the canvas, then shows its target screen unless the action showed one. */
    private void activate(MenuItem item) {
        if (item == null) {
            return;
        }
        MenuScreen shown = canvas.currentScreen;
        canvas.handleAction(item, this);
        // The target is shown only when the action left the same screen up and loopState is 3.
        if (item.target instanceof MenuScreen && canvas.currentScreen == shown && canvas.loopState == 3) {
            canvas.onScreenShown((MenuScreen) item.target);
        }
    }

    // next selectable item in direction d, wrapping round
    private void move(int d) {
        int n = items.size();
        int i = selected;
        // At most n steps, so with no selectable item the selection stays as it was. An empty menu
        // runs no step and takes no modulo by zero.
        for (int k = 0; k < n; ++k) {
            i = (i + d + n) % n;
            if (item(i).selectable()) {
                selected = i;
                return;
            }
        }
    }

    private void scrollToSelection() {
        int view = height - barHeight();
        if (selected < 0) {
            scroll = 0;
            return;
        }
        MenuItem item = item(selected);
        if (item.y + item.height > scroll + view) {
            // Scrolls so the item's bottom, plus a 4-pixel margin, is in view.
            scroll = item.y + item.height - view + 4;
        }
        // Checked after the bottom, so an item taller than the view shows its top.
        if (item.y - 4 < scroll) {
            scroll = Math.max(0, item.y - 4);
        }
    }
}

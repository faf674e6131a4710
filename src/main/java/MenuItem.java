import javax.microedition.lcdui.Image;

/**
 * One line of a MenuScreen. kind 0 is a selectable entry (a plain item, an option with labels or
 * a pair of images), 2 a label, 3 a paragraph, 10 a soft key. style 3 marks NameEntry's input.
 */
public class MenuItem {
    public int kind;

    // texts[] id of the label, or -1 when the label is the target string
    public int textId;

    // an option item's value labels (texts[] ids); extra is the id of the option's name
    public int[] labels;

    // a flag item's images: normal, selected
    public Image[] images;

    // a screen to show after the action, or the item's own label string
    public Object target;

    public int action;

    public int command;

    public int value;

    public int extra;

    public int style;

    public int y;

    // a paragraph broken into lines to fit the screen's width
    public boolean wrap;

    /**
     * Set by MenuScreen.layout, including the canvas's extra height for the item.
     */
    int height;

    String[] lines;

    public MenuItem(int kind, int textId) {
        this(kind, textId, null);
    }

    public MenuItem(int kind, int textId, Object target) {
        this.kind = kind;
        this.textId = textId;
        this.target = target;
    }

    public MenuItem(int kind, int[] labels, Object target) {
        this(kind, -1, target);
        this.labels = labels;
    }

    public int getHeight() {
        return height;
    }

    public String getLabel() {
        if (labels != null) {
            // An option reads as "name: value". value has to stay a valid index into labels, which
            // MenuScreen.change keeps.
            return new StringBuffer().append(MainCanvas.texts[extra]).append(": ")
                    .append(MainCanvas.texts[labels[value]]).toString();
        }
        if (textId >= 0) {
            return MainCanvas.texts[textId];
        }
        // With no labels and no text id, a screen target or a null target gives an empty label.
        return target instanceof String ? (String) target : "";
    }

    boolean selectable() {
        // Only kind 0 can take the selection; MenuScreen.move steps past the rest.
        return kind == 0;
    }
}

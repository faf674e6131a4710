/**
 * Passes a stored code to MainCanvas.onText on whichever thread runs it, first adding that thread
 * to JJMIDlet.threads; a NullPointerException from onText is swallowed.
 */
public final class TextTask implements Runnable {
    private final MainCanvas canvas;

    private final String code;

    public TextTask(MainCanvas canvas, String code) {
        this.canvas = canvas;
        this.code = code;
    }

    public final void run() {
        JJMIDlet.threads.addElement(Thread.currentThread());
        try {
            canvas.onText(code);
        } catch (NullPointerException ex) {
            // Ignore.
        }
    }
}

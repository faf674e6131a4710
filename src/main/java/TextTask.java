public final class TextTask implements Runnable {
    private final MainCanvas allow;

    private final String key;

    public TextTask(MainCanvas allow, String key) {
        this.allow = allow;
        this.key = key;
    }

    public final void run() {
        // This registers the running thread in the shared list before doing any work.
        JJMIDlet.threads.addElement(Thread.currentThread());
        try {
            // A NullPointerException from onText is dropped, so a failed text load ends silently.
            allow.onText(key);
        } catch (NullPointerException ex) {
            // Ignore.
        }
    }
}

/**
 * Placeholder type of JJMIDlet.alternativeWorker, which nothing assigns or calls.
 */
public class ScreenWorker {
}

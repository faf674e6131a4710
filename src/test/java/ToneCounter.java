import java.lang.reflect.Proxy;

import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * The tests' sound device (registered in META-INF/services): it plays nothing and counts the lines
 * that the phone's tones open, one a tone, so a test can tell how often a sound was played.
 */
public class ToneCounter extends MixerProvider {
    /**
     * Counts every getLine call since the class was loaded; nothing here resets it, so a test
     * compares counts taken before and after.
     */
    public static volatile int lines;
    /**
     * Mixer.Info's constructor is protected, hence the empty anonymous subclass.
     */
    static final Mixer.Info INFO = new Mixer.Info("ToneCounter", "tests", "counts tones", "1") {
    };

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] { INFO };
    }

    public Mixer getMixer(Mixer.Info info) {
        // The info asked for is ignored; every call builds a new mixer.
        return (Mixer) device(Mixer.class);
    }

    // every call answers as an idle device would; the mixer hands out a line a call and counts it
    static Object device(Class<?> type) {
        return Proxy.newProxyInstance(ToneCounter.class.getClassLoader(), new Class<?>[] { type }, (self, m, args) -> {
            switch (m.getName()) {
                case "getMixerInfo":
                    return INFO;
                case "isLineSupported":
                    return true;
                case "getSourceLineInfo":
                case "getTargetLineInfo":
                    return new Line.Info[0];
                case "getLine":
                    lines++;
                    return device(SourceDataLine.class);
                case "write":
                    // Returning the length asked for tells the caller that every byte was taken,
                    // so it never waits to write the rest.
                    return args[2];
                case "hashCode":
                    // Identity, so a proxy equals only itself and can sit in hash-based
                    // collections.
                    return System.identityHashCode(self);
                case "equals":
                    return self == args[0];
                case "toString":
                    return type.getSimpleName();
            }
            // A handler that returns null for a primitive return type makes the proxy throw, so
            // each primitive gets its zero or false.
            Class<?> r = m.getReturnType();
            if (r == boolean.class) {
                return false;
            }
            if (r == int.class) {
                return 0;
            }
            if (r == long.class) {
                return 0L;
            }
            if (r == float.class) {
                return 0f;
            }
            return null;
        });
    }
}

package ata.crayfish.casino;

/**
 * Logging facade: output goes to the sink installed with setUp (CasinoApplication routes it to
 * android.util.Log), and is dropped until one is set.
 */
public class Log {
    public interface Logger {
        public void print(int level, String tag, String message);
    }

    private static volatile Logger logger;

    public static void setUp(Logger logger) {
        Log.logger = logger;
    }

    /**
     * level is an android.util.Log priority such as android.util.Log.DEBUG.
     */
    public static void print(int level, String tag, String message) {
        Logger l = logger;
        if (l != null) {
            l.print(level, tag, message);
        }
    }
}

package ata.crayfish.casino;

/**
 * Logging facade: output goes to the sink installed with setUp, and is dropped until one is set.
 */
public class Log {
    public interface Logger {
        public void print(int level, String tag, String message);
    }

    private static Logger logger;

    public static void setUp(Logger logger) {
        Log.logger = logger;
    }

    public static void d(String tag, String message) {
        print(android.util.Log.DEBUG, tag, message);
    }

    public static void i(String tag, String message) {
        print(android.util.Log.INFO, tag, message);
    }

    public static void w(String tag, String message) {
        print(android.util.Log.WARN, tag, message);
    }

    public static void e(String tag, String message) {
        print(android.util.Log.ERROR, tag, message);
    }

    private static void print(int level, String tag, String message) {
        Logger l = logger;
        if (l != null) {
            l.print(level, tag, message);
        }
    }
}

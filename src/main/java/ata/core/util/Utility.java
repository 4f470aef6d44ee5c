package ata.core.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import ata.core.ATAApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class Utility {

    private static final String[] SUFFIXES = { "", "K", "M", "B", "T" };

    private Utility() {
    }

    /**
     * The versionName of the application package ("0" when it has none).
     */
    public static String getAppVersion() {
        Context app = ATAApplication.sharedApplication;
        try {
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
            return info.versionName != null ? info.versionName : "0";
        } catch (PackageManager.NameNotFoundException e) {
            return "0";
        }
    }

    /**
     * A JSON object of the client and device facts the server logs with a login.
     */
    public static String getClientInformationMap() {
        Context app = ATAApplication.sharedApplication;
        JSONObject info = new JSONObject();
        try {
            info.put("platform", "android");
            info.put("os_version", Build.VERSION.RELEASE);
            info.put("sdk_int", Build.VERSION.SDK_INT);
            info.put("manufacturer", Build.MANUFACTURER);
            info.put("model", Build.MODEL);
            info.put("client_version", getAppVersion());
            info.put("package", app.getPackageName());
            info.put("device_id", Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return info.toString();
    }

    /**
     * The local epoch time in seconds.
     */
    public static int getLocalTime() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    public static JSONObject readJsonFile(File file) throws IOException, JSONException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int read; (read = in.read(buffer)) != -1;) {
                out.write(buffer, 0, read);
            }
            return new JSONObject(out.toString("UTF-8"));
        } finally {
            in.close();
        }
    }

    /**
     * Shows the dialog unless its activity is finishing (a dialog then could not attach).
     */
    public static void showDialog(Dialog dialog, Context context) {
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        dialog.show();
    }

    /**
     * Remaining seconds as HH:MM:SS; a negative time shows as 00:00:00.
     */
    public static String formatHHMMSS(long seconds) {
        if (seconds < 0) {
            seconds = 0;
        }
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
    }

    /**
     * An age in words: "just now", "5 minutes ago", "2 hours ago", "3 days ago".
     */
    public static String formatFuzzyDuration(long ageSeconds) {
        if (ageSeconds < 60) {
            return "just now";
        }
        long minutes = ageSeconds / 60;
        if (minutes < 60) {
            return plural(minutes, "minute");
        }
        long hours = minutes / 60;
        if (hours < 24) {
            return plural(hours, "hour");
        }
        long days = hours / 24;
        if (days < 30) {
            return plural(days, "day");
        }
        if (days < 365) {
            return plural(days / 30, "month");
        }
        return plural(days / 365, "year");
    }

    private static String plural(long n, String unit) {
        return n + " " + unit + (n == 1 ? "" : "s") + " ago";
    }

    /**
     * The age of a server timestamp (seconds), in words.
     */
    public static String formatFuzzyTimeSince(int serverTimestamp) {
        return formatFuzzyDuration(ATAApplication.sharedApplication.getCurrentServerTime() - (long) serverTimestamp);
    }

    /**
     * Grouped digits ("1,234,567"); with abbreviate, a million and more is shortened to at most
     * two decimals ("1.23M").
     */
    public static String formatDecimal(long value, boolean abbreviate) {
        return formatDecimal(value, abbreviate, 6, 2);
    }

    /**
     * With shortFrom, abbreviation already starts at a thousand ("2.5K"), for narrow labels.
     */
    public static String formatDecimal(long value, boolean abbreviate, boolean shortFrom) {
        return shortFrom ? formatDecimal(value, abbreviate, 3, 1) : formatDecimal(value, abbreviate, 6, 2);
    }

    /**
     * Abbreviates from a thousand with the given number of decimals; a fractional value that is
     * not abbreviated keeps up to that many decimals too.
     */
    public static String formatDecimal(double value, boolean abbreviate, int decimals) {
        return formatDecimal(value, abbreviate, 3, decimals);
    }

    /**
     * The general form: a value with more than maxDigits integer digits is abbreviated (when
     * abbreviate is set) by thousands, with up to the given decimals and a K/M/B/T suffix.
     */
    public static String formatDecimal(double value, boolean abbreviate, int maxDigits, int decimals) {
        BigDecimal v = BigDecimal.valueOf(value);
        int suffix = 0;
        if (abbreviate) {
            while (suffix < SUFFIXES.length - 1 && integerDigits(v) > maxDigits) {
                v = v.movePointLeft(3);
                suffix++;
                // Below maxDigits again once the next thousand step is done.
                maxDigits = Math.min(maxDigits, 3);
            }
        }
        StringBuilder pattern = new StringBuilder("#,##0");
        if (decimals > 0) {
            pattern.append('.');
            for (int i = 0; i < decimals; i++) {
                pattern.append('#');
            }
        }
        DecimalFormat format = new DecimalFormat(pattern.toString(), DecimalFormatSymbols.getInstance(Locale.US));
        format.setRoundingMode(RoundingMode.DOWN);
        return format.format(v) + SUFFIXES[suffix];
    }

    private static int integerDigits(BigDecimal v) {
        return v.abs().setScale(0, RoundingMode.DOWN).toPlainString().length();
    }
}

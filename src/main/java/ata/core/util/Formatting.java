package ata.core.util;

import android.text.Html;

/**
 * Formats a resource string whose text may carry simple HTML styling (b, i, font color).
 */
public class Formatting {

    public static CharSequence richFormattedString(String format, Object... args) {
        String text = args == null || args.length == 0 ? format : String.format(format, args);
        if (text.indexOf('<') < 0) {
            return text;
        }
        return Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
    }
}

package ata.crayfish;

import ata.core.util.Utility;

/**
 * Number formatting for the game screens' labels, the same as the app's own formatting.
 */
public class StringUtility {

	public static String formatDecimal(long value, boolean abbreviate) {
		return Utility.formatDecimal(value, abbreviate);
	}

	public static String formatDecimal(long value, boolean abbreviate, boolean shortFrom) {
		return Utility.formatDecimal(value, abbreviate, shortFrom);
	}

	public static String formatDecimal(long value, boolean abbreviate, int decimals) {
		return Utility.formatDecimal(value, abbreviate, decimals);
	}
}

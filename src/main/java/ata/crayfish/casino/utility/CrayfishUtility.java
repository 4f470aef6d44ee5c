/*
 * Converts Model objects to and from text: JSON, then UTF-8 bytes, each byte shifted by 128, then
 * Base64, with decode reversing the steps and returning null after logging any failure. slugify
 * turns arbitrary text into a lowercase hyphenated token.
 */
package ata.crayfish.casino.utility;

import ata.core.meta.Model;
import ata.core.meta.ModelException;
import ata.core.util.Base64;
import ata.core.util.Base64DecoderException;
import ata.core.util.DebugLog;

import java.io.UnsupportedEncodingException;
import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class CrayfishUtility {
	private static final String TAG = CrayfishUtility.class.getName();

	public static <T extends Model> T decode(String bonusGameString, Class<T> modelClass) {
		try {
			byte[] bonusGameData = Base64.decode(bonusGameString);
			
			// rot128 is its own inverse, so applying it here undoes the shift made in encode.
			String bonusGameJsonString = new String(rot128(bonusGameData), "UTF-8");
			JSONObject bonusGameJson = new JSONObject(bonusGameJsonString);
			return Model.create(modelClass, bonusGameJson);
		} catch (Base64DecoderException e) {
			DebugLog.e(TAG, "Could not decode bonus game: " + e.toString());
		} catch (UnsupportedEncodingException e) {
			DebugLog.e(TAG, "Could not encode string: " + e.toString());
		} catch (JSONException e) {
			DebugLog.e(TAG, "Could not get json from string: " + e.toString());
		}  catch (ModelException e) {
			DebugLog.e(TAG, "Could not create BonusGame: " + e.friendlyMessage);
		}
		return null;
	}

	public static String slugify(String input) {
		if (input == null)
			return "";
		
		// NFKD splits accented letters into a base letter plus a combining mark, which the next
		// pattern strips, so "Café Royale" becomes "cafe-royale".
		String noWhiteSpace = Pattern.compile("[\\s]+").matcher(Normalizer.normalize(input, Normalizer.Form.NFKD)).replaceAll("-");
		// Without UNICODE_CHARACTER_CLASS, \w covers only ASCII letters, digits and underscore;
		// Locale.ENGLISH keeps lowercasing independent of the device locale.
		return Pattern.compile("[^\\w-]").matcher(noWhiteSpace).replaceAll("").toLowerCase(Locale.ENGLISH);
	}
	
	private static byte[] rot128(byte[] input) {
		byte[] rot128 = new byte[input.length];

		for (int i = 0; i < input.length; i++) {
			// Adding 128 and keeping the low 8 bits flips the top bit: 65 becomes 193, stored as
			// the byte -63, and -63 plus 128 gives 65 back.
			rot128[i] = (byte) ((char) ((int) input[i] + 128));
		}

		return rot128;
	}

	public static String encode(Model model) throws ModelException {
		try {
			return Base64.encode(rot128(model.convertToJSON().toString().getBytes("UTF-8")));
		} catch (UnsupportedEncodingException e) {
			// This shouldn't happen
			throw new RuntimeException(e);
		}
	}
}

package ata.helpfish.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.TypedArray;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import ata.helpfish.R;

import java.util.HashMap;
import java.util.Map;

class Utils {

    /**
     * Show software keyboard for passed edit text
     */
    static void showKeyboardTo(EditText view) {
        // The input method shows the keyboard for the focused view, so focus must come first.
        view.requestFocus();
        InputMethodManager mgr = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.showSoftInput(view, InputMethodManager.SHOW_FORCED);
    }

    /**
     * Hides keyboard for current activity
     */
    static void hideKeyboard(Activity activity) {
        // Does nothing when there is no activity or no focused view, because no window token is
        // available then.
        if(activity == null) {
            return;
        }
        View focused = activity.getCurrentFocus();
        if(focused == null) {
            return;
        }
        InputMethodManager mgr = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(focused.getWindowToken(), 0);
    }



    //
    // CustomFontTextView
    //

    static void setCustomFont(TextView view, Context context, AttributeSet attrs) {
        // custom fonts and gradients are not applied in edit mode
        if(view.isInEditMode()) {
            return;
        }
        // Attributes are read from the CustomFontTextView styleable; the array is recycled once
        // both values are read.
        TypedArray array = context.obtainStyledAttributes(
                attrs, R.styleable.CustomFontTextView);
        if(array == null) {
            return;
        }

        // font from assets
        String fontAssetName = array.getString(R.styleable.CustomFontTextView_typefaceAsset);
        Typeface tf = getTypeface(context, fontAssetName);
        if (tf != null) {
            Typeface oldTypeface = view.getTypeface();
            // Keeps the current bold or italic style when swapping in the asset font.
            int style = oldTypeface == null ? Typeface.NORMAL : oldTypeface.getStyle();
            view.setTypeface(tf, style);
        }

        // setting gradient as color
        int gradientStart = array.getColor(R.styleable.CustomFontTextView_gradientStartColor, Integer.MIN_VALUE);
        int gradientEnd = array.getColor(R.styleable.CustomFontTextView_gradientEndColor, Integer.MIN_VALUE);
        if(gradientStart != Integer.MIN_VALUE && gradientEnd != Integer.MIN_VALUE) {
            // The gradient spans one line height and repeats, so each text line gets the same
            // vertical gradient.
            Shader shader = new LinearGradient(
                    0f, 0f, 0f, view.getLineHeight(),
                    new int[]{gradientStart, gradientEnd}, new float[]{0f, 1f},
                    Shader.TileMode.REPEAT);
            view.getPaint().setShader(shader);
        }
        array.recycle();
    }

    // Storage for created fonts
    private static Map<String, Typeface> typefaceCache = new HashMap<>();
    /**
     * Return typeface for font asset name specified
     * @param fontAssetName path to typeface under assets/fonts/; if null or blank - R.string.default_font will be used
     */
    private static Typeface getTypeface(Context context, String fontAssetName) {
        if (fontAssetName == null || fontAssetName.trim().isEmpty()) {
            // string is set to default typeface
            fontAssetName = context.getString(R.string.default_font);
        }
        fontAssetName = fontAssetName.trim();

        Typeface tf = typefaceCache.get(fontAssetName);
        if (tf != null) {
            return tf;
        }
        // else load from assets
        AssetManager assetManager = context.getAssets();
        try {
            // if asset is not found it will throw exception
            tf = Typeface.createFromAsset(assetManager, "fonts/" + fontAssetName);
        } catch (Exception e) {}
        if (tf != null) {
            typefaceCache.put(fontAssetName, tf);
        }
        return tf;
    }


    private Utils() {
    }
}

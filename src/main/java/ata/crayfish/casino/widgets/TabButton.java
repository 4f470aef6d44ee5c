package ata.crayfish.casino.widgets;

import android.content.Context;
import android.util.AttributeSet;

import ata.common.widget.CustomFontButton;

/**
 * A tab in a row of tabs. The selected tab is the disabled one, so only the other tabs react to
 * taps.
 */
public class TabButton extends CustomFontButton {

    public TabButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

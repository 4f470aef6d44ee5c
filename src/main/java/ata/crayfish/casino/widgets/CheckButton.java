/*
 * A row with a check image, a label and an optional numeric value. The check image's visibility
 * follows the enabled state, and the checked state is shown through the image drawable's level.
 */
package ata.crayfish.casino.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ata.core.util.Utility;

import itembox.crayfish.x.R;

public class CheckButton extends RelativeLayout{
	private Context context;
	private ImageView checkbox;
	private TextView text;
	private TextView value;
	private boolean checkEnabled = false;
	
	public CheckButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.widget_checkbutton, this);
		
		checkbox = (ImageView) v.findViewById(R.id.iv_checkbox);
		text = (TextView) v.findViewById(R.id.tv_text);
		value = (TextView) v.findViewById(R.id.tv_value);
	}
	
	public void setText(String string) {
		text.setText(string);
	}
	
	public void setChecked(boolean checked) {
		// Uses level 1 for checked and 0 otherwise; the image changes only if its drawable reacts
		// to level.
		checkbox.getDrawable().setLevel(checked ? 1 : 0);
	}
	
	public void setCheckEnabled(boolean checkEnabled) {
		// Ignored while the view is disabled, so the checkbox stays hidden then; a later
		// setEnabled(true) shows it regardless of checkEnabled.
		if (this.isEnabled()) {
			this.checkEnabled = checkEnabled;
			checkbox.setVisibility(checkEnabled ? View.VISIBLE : View.GONE);
		}
	}
	
	public void setValue(long val) {
		// Zero hides the value view entirely, and any other value, negatives included, is shown
		// formatted.
		value.setVisibility(val == 0 ? View.GONE : View.VISIBLE);
		text.invalidate();
		
		value.setText(Utility.formatDecimal(val, true, 1));
	}
	
	public void setTextSize(float dp) {
		// TextView.setTextSize(float) takes the size in scaled-pixel units.
		text.setTextSize(dp);
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		checkbox.setVisibility(enabled ? View.VISIBLE : View.GONE);
	}
}

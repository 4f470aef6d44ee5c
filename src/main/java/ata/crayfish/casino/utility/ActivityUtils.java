/*
 * Helpers for views and text: tr fetches a string resource from the shared application and formats
 * it with args, and setAssetAlpha sets a view's opacity on any platform version.
 */
package ata.crayfish.casino.utility;

import android.os.Build;
import android.view.View;
import android.view.animation.AlphaAnimation;

import ata.core.util.Formatting;
import ata.crayfish.casino.CasinoApplication;

public class ActivityUtils {

	public static CharSequence tr(int res_id, Object... args){
		return Formatting.richFormattedString(CasinoApplication.sharedApplication.getString(res_id), args);
	}

	public static void setAssetAlpha(View asset, float alpha) {
		// View.setAlpha exists only from API 11, so older devices use a zero-length animation from
		// alpha to alpha instead.
		if (Build.VERSION.SDK_INT < 11) {
			AlphaAnimation alpha_anim = new AlphaAnimation(alpha,alpha);
			alpha_anim.setDuration(0); // Make animation instant
			alpha_anim.setFillAfter(true); // Tell it to persist after the animation ends
			asset.startAnimation(alpha_anim);
		}
		else {
			asset.setAlpha(alpha);
		}
	}
	
}

package ata.core.crosspromo;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ata.core.R;

/**
 * Stand-in for the maker's cross-promotion screen (advertising of other games, an ad service that
 * is not here). It shows that there are no other games.
 */
public class CrossPromoFragment extends Fragment {

	public static CrossPromoFragment instance() {
		return new CrossPromoFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TextView view = new TextView(inflater.getContext());
		view.setGravity(Gravity.CENTER);
		view.setText("No other games to show right now.");
		view.setTextColor(view.getResources().getColor(R.color.text_primary));
		view.setBackgroundResource(R.color.screen_bg);
		view.setClickable(true);
		return view;
	}
}

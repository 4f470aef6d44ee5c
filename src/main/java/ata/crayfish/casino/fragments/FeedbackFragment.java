/*
 * Hosts the help screen from the Helpfish library as a child fragment and forwards back presses to
 * it, so the user can step back through help pages before leaving.
 */
package ata.crayfish.casino.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import ata.crayfish.casino.MainActivity;
import ata.helpfish.Helpfish;
import ata.helpfish.ui.HelpfishFragment;

import itembox.crayfish.x.R;

public class FeedbackFragment extends BaseFragment implements MainActivity.BackPressable {

    public static FeedbackFragment instance() {
        return new FeedbackFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_feedback, container, false);
        if (savedInstanceState == null) {
            // The child is added only on first creation; after a restore the child fragment
            // manager brings it back, and adding it again would stack a second copy.
            getChildFragmentManager().beginTransaction().replace(ata.crayfish.R.id.content, Helpfish.fragmentInstance()).commitAllowingStateLoss();
        }
        return view;
    }

    @Override
    public boolean onBackPressed() {
        Fragment fragment = getChildFragmentManager().findFragmentById(ata.crayfish.R.id.content);
        if (fragment != null && fragment instanceof HelpfishFragment) {
            // Returns the child's own result. It returns false when the content slot is empty or
            // holds another fragment type.
            return ((HelpfishFragment) fragment).moveBackward();
        }
        return false;
    }
}

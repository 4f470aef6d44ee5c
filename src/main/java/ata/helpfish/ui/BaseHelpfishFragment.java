/*
 * Root container that shows the tickets list first and swaps ticket screens into R.id.content. It
 * acts as both TicketsListHelper and CreateTicketHelper for the children placed there. Each
 * navigation step goes onto the child back stack, which moveBackward pops. Helpfish polling runs
 * only between onResume and onPause.
 */
package ata.helpfish.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import ata.helpfish.Helpfish;
import ata.helpfish.R;

public abstract class BaseHelpfishFragment extends Fragment implements
        TicketsListFragment.TicketsListHelper, BaseCreateTicketFragment.CreateTicketHelper {

    public BaseHelpfishFragment() {
        super();
        // Retained, so this instance is kept across configuration changes instead of being
        // rebuilt.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.hf_fragment_root, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final FragmentManager childFragmentManager = getChildFragmentManager();
        // Adds the list only when the container is empty, so a restored state does not get a
        // second list on top.
        if (childFragmentManager.findFragmentById(R.id.content) == null) {
            TicketsListFragment ticketsListFragment = TicketsListFragment.newInstance();
            childFragmentManager.beginTransaction()
                    .add(R.id.content, ticketsListFragment)
                    .commitAllowingStateLoss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Helpfish.startPolling(this);
    }

    @Override
    public void onPause() {
        Helpfish.endPolling(this);
        super.onPause();
    }

    @Override
    public void createTicket() {
        replaceFragment(CreateTicketFragment.newInstance());
    }

    @Override
    public void openTicket(long id) {
        replaceFragment(TicketFragment.newInstance(id));
    }

    @Override
    public void onTicketCreated(long id) {
        // Pops the last child transaction, the create screen when it was the most recent, so Back
        // from the new ticket returns to the list rather than to the create form.
        getChildFragmentManager().popBackStackImmediate();
        openTicket(id);
    }

    /**
     * Returns true when it handled Back by popping a child screen; returns false at the list so
     * the host can handle it.
     */
    public boolean moveBackward() {
        FragmentManager childFragmentManager = getChildFragmentManager();
        if (childFragmentManager.getBackStackEntryCount() > 0) {
            Utils.hideKeyboard(getActivity());
            childFragmentManager.popBackStack();
            return true;
        }

        return false;
    }

    private void replaceFragment(Fragment fragment) {
        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.content, fragment)
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }
}

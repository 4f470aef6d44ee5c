/*
 * Shows reward inbox payouts as a paginated list with its own loading spinner, retry button and
 * empty-state views. The constructor inflates the layout and wires an adapter whose page delegate
 * calls the reward inbox manager with getRewardInboxCallback. It also makes the retry button call
 * reset(). reset() hides the retry button, list and empty background, shows the spinner and resets
 * the adapter. The callback then either appends rows and shows the list, or ends paging and shows
 * the empty background, and it hides the spinner in both cases.
 */
package ata.crayfish.casino.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ata.core.clients.RemoteClient;
import ata.core.util.DebugLog;
import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.casino.MainActivity;
import ata.crayfish.casino.adapters.PaginatedAdapter;
import ata.crayfish.casino.adapters.RewardInboxPayoutAdapter;
import ata.crayfish.casino.models.RewardInbox;

import com.google.common.collect.ImmutableList;

import itembox.crayfish.x.R;

import java.util.ArrayList;

/**
 * Reward inbox payout view.
 */
public class RewardInboxPayoutView extends RelativeLayout {
    private static final String TAG = RewardInboxPayoutView.class.getCanonicalName();

    private CasinoApplication core;
    private Context context;

    private TextView noPayoutItemText;
    private View noPayoutBackground;
    private Button btnRetry;
    private ProgressBar loadingIndicator;
    private ListView payoutList;

    private RewardInboxPayoutAdapter payoutAdapter;

    public RewardInboxPayoutView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        // Outside a MainActivity nothing is inflated and every view field stays null, so reset()
        // and the callback depend on a MainActivity context.
        if (!(context instanceof MainActivity))
            return;

        // core is taken from the static shared application and is used later by the page delegate.
        this.core = CasinoApplication.sharedApplication;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.widget_reward_inbox_payout_view, this, true);

        noPayoutItemText = (TextView) findViewById(R.id.tv_no_payout_text);
        noPayoutBackground = findViewById(R.id.rl_no_payout_bkg);
        btnRetry = (Button) findViewById(R.id.btn_retry);
        loadingIndicator = (ProgressBar) findViewById(R.id.pb_loading_indicator);
        // The spinner starts hidden and is shown only when reset() begins a load.
        loadingIndicator.setVisibility(View.GONE);

        payoutList = (ListView) findViewById(R.id.lv_payouts);
        // The ListView shows this no-item view by itself while the adapter is empty, apart from
        // the background that the callback toggles.
        payoutList.setEmptyView(findViewById(R.id.rl_no_payout_item));

        payoutAdapter = new RewardInboxPayoutAdapter(context, new ArrayList<RewardInbox>(),
                new PaginatedAdapter.PaginatedListDelegate() {
                    @Override
                    public void getPage(Integer start, Integer count, boolean reset) {
                        // Only the count and start offset are sent; the adapter's reset flag is
                        // not passed to the manager.
                        core.rewardInboxManager.getRewardInbox(count, start, getRewardInboxCallback);
                    }
                });

        payoutList.setAdapter(payoutAdapter);

        noPayoutItemText.setText(getResources().getString(R.string.no_payout));
        // Retry reruns the full reset, which hides the button again and shows the spinner.
        btnRetry.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                reset();
            }
        });
    }

    public void reset() {
        btnRetry.setVisibility(View.GONE);
        loadingIndicator.setVisibility(View.VISIBLE);

        // The list and the empty background are both hidden while loading; the callback reveals
        // one of them.
        payoutList.setVisibility(View.GONE);
        noPayoutBackground.setVisibility(View.GONE);

        payoutAdapter.reset();
    }

    /**
     * Get reward inbox callback implementation
     */
    private RemoteClient.Callback<ImmutableList<RewardInbox>> getRewardInboxCallback = new RemoteClient.Callback<ImmutableList<RewardInbox>>() {
        @Override
        public void onSuccess(ImmutableList<RewardInbox> result) throws RemoteClient.FriendlyException {
            // A null or empty result ends paging and shows the empty background.
            if (result != null && result.size() > 0) {
                payoutAdapter.addObjects(result);

                // Request more pages according to the returned result
                boolean areMorePages = (result.size() >= payoutAdapter.getPageSize());
                // For example, with a page size of 10, a result of 10 payouts keeps paging on and
                // 4 ends it.
                payoutAdapter.setAreMorePages(areMorePages);

                payoutList.setVisibility(View.VISIBLE);
            } else {
                payoutAdapter.setAreMorePages(false);
                noPayoutBackground.setVisibility(VISIBLE);
            }
            loadingIndicator.setVisibility(View.GONE);
        }

        @Override
        public void onFailure(RemoteClient.Failure failure) {
            DebugLog.e(TAG, "Failed to retrieve reward inbox payouts: " + failure.friendlyMessage);
            // A toast and the retry button appear only when nothing is loaded yet; the adapter is
            // told of the failure either way.
            if (payoutAdapter.isEmpty()) {
                Toast.makeText(context, "Failed to retrieve payouts", Toast.LENGTH_LONG).show();
                btnRetry.setVisibility(VISIBLE);
            }
            loadingIndicator.setVisibility(View.GONE);
            payoutAdapter.onFailure(failure);
        }
    };
}

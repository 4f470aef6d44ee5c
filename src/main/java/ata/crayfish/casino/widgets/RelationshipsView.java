/*
 * Abstract base for lists of a user's relationships. It inflates a shared layout with a list, a
 * spinner, an empty-state view and a Retry button. It builds itself only inside MainActivity, and
 * Retry calls reset.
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

import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.casino.MainActivity;

import itembox.crayfish.x.R;

public abstract class RelationshipsView extends RelativeLayout {
    protected CasinoApplication core;
    protected Context context;

    protected ListView relationshipList;
    protected ProgressBar loadingIndicator;
    protected TextView noRelationItemText;
    protected View noRelationBkg;
    protected Button btnRetry;

    public RelationshipsView(final Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        // Any other context, including the layout editor, returns before inflating, so core and
        // every view stay null. reset and getRelationshipList therefore work only under a
        // MainActivity.
        if (!(context instanceof MainActivity)) return;

        core = CasinoApplication.sharedApplication;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.widget_relationships_view, this, true);

        noRelationItemText = (TextView) findViewById(R.id.tv_no_relation_text);
        noRelationBkg = findViewById(R.id.rl_no_relation_bkg);
        btnRetry = (Button)findViewById(R.id.btn_retry);
        // Each list reloads its first page in reset().
        btnRetry.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                reset();
            }
        });

        loadingIndicator = (ProgressBar)findViewById(R.id.pb_loading_indicator);
        loadingIndicator.setVisibility(GONE);

        relationshipList = (ListView) findViewById(R.id.lv_relationships);
        // The ListView shows rl_no_relation_item whenever its adapter is empty.
        relationshipList.setEmptyView(findViewById(R.id.rl_no_relation_item));
    }

    /**
     * This base version only switches to the loading state: the spinner is shown, and the list,
     * Retry and background are hidden. It requests no data.
     */
    public void reset() {
        btnRetry.setVisibility(GONE);
        loadingIndicator.setVisibility(VISIBLE);
        relationshipList.setVisibility(GONE);
        noRelationBkg.setVisibility(GONE);
    }

    public ListView getRelationshipList() {
        return relationshipList;
    }
}

/*
 * Builds an invite panel that shows one of two states, chosen by a persisted "facebook_linked"
 * flag. The unlinked state shows a Facebook login prompt with the connect reward; the linked state
 * shows a button that opens a Facebook game request dialog. A contacts button shares the invite
 * text through any app that accepts plain text. Logging in passes the access token to
 * facebookManager.facebookLink. On success the flag is stored, the application restarts, and
 * LoginActivity is launched carrying an intent back to MainActivity's refer action. Setup happens
 * only inside a MainActivity.
 */
package ata.crayfish.casino.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ata.core.clients.RemoteClient;
import ata.core.util.DebugLog;
import ata.core.util.Utility;
import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.casino.LoginActivity;
import ata.crayfish.casino.MainActivity;
import ata.crayfish.casino.utility.FacebookLoginCallback;
import ata.crayfish.casino.utility.FacebookUtils;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.FacebookDialogBase;
import com.facebook.login.LoginResult;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.widget.GameRequestDialog;

import itembox.crayfish.x.R;

import org.json.JSONObject;

public class InviteFriendsView extends RelativeLayout {

    private static final String TAG = InviteFriendsView.class.getCanonicalName();

    /**
     * The same key is read in the constructor and written after a successful link, in the default
     * shared preferences, so the linked state survives restarts.
     */
    private static final String FACEBOOK_LINKED = "facebook_linked";

    private Context context;

    private CasinoApplication core;

    private SharedPreferences preferences;

    private boolean facebookLinked = false;

    private RelativeLayout fbLoginView;

    private RelativeLayout facebookView;

    private ImageButton fbLoginBtn;

    private TextView fbReward;

    private ImageButton btnFacebook;

    private ImageButton btnContacts;

    private ProgressBar loadingIndicator;

    /**
     * On success nothing happens unless the context is a MainActivity. The flag is written with
     * commit(), which writes synchronously, before the restart, so the recreated view reads it as
     * true.
     */
    private RemoteClient.Callback<JSONObject> facebookLinkCallback = new RemoteClient.Callback<JSONObject>() {
        @Override
        public void onSuccess(JSONObject result) throws RemoteClient.FriendlyException {

            if (context instanceof MainActivity) {

                DebugLog.d(TAG, "Successfully linked Facebook account.");

                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean(FACEBOOK_LINKED, true);
                editor.commit();
                facebookLinked = true;

                loadingIndicator.setVisibility(View.GONE);

                // The MainActivity intent travels as the "intent" extra of the LoginActivity
                // launch, with action ACTION_REFER. FLAG_ACTIVITY_CLEAR_TOP removes any activities
                // above an existing LoginActivity.
                Intent refreshIntent = new Intent(core.getBaseContext(), MainActivity.class);
                refreshIntent.putExtra("action", MainActivity.ACTION_REFER);

                Intent intent = new Intent(core.getBaseContext(), LoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("intent", refreshIntent);

                core.restart();
                ((MainActivity) context).startActivity(intent);
                ((MainActivity) context).finish();

                btnFacebook.setVisibility(View.VISIBLE);
                fbLoginView.setVisibility(View.GONE);

                btnFacebook.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        sendFacebookRequests();
                    }
                });
            }
        }

        // On failure the stored flag stays false, so the login prompt remains and the user can
        // retry.
        @Override
        public void onFailure(RemoteClient.Failure failure) {

            DebugLog.e(TAG, "Failed to link Facebook account: " + failure.friendlyMessage);
            loadingIndicator.setVisibility(View.GONE);

            Toast.makeText(context, "Failed to link Facebook account: " + failure.friendlyMessage,
                    Toast.LENGTH_LONG).show();
        }
    };

    public InviteFriendsView(final Context context, AttributeSet attrs) {

        super(context, attrs);

        this.context = context;

        if (context instanceof MainActivity) {

            core = CasinoApplication.sharedApplication;

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.widget_invite_view, this, true);

            preferences = PreferenceManager.getDefaultSharedPreferences(context);
            // The flag defaults to false, so a first launch shows the login prompt.
            facebookLinked = preferences.getBoolean(FACEBOOK_LINKED, false);

            fbLoginView = (RelativeLayout) findViewById(R.id.rl_fb_login);
            facebookView = (RelativeLayout) findViewById(R.id.rl_facebook_container);
            fbLoginBtn = (ImageButton) findViewById(R.id.btn_fb_login);
            fbReward = (TextView) findViewById(R.id.tv_fb_reward);
            btnFacebook = (ImageButton) findViewById(R.id.btn_facebook);
            btnContacts = (ImageButton) findViewById(R.id.btn_sms_contacts);
            loadingIndicator = (ProgressBar) findViewById(R.id.pb_invite_loading_indicator);
            loadingIndicator.setVisibility(View.GONE);

            fbReward.setText(Utility.formatDecimal(core.facebookConnectReward, false));

            // Only one of the two containers is visible, and only the visible button gets a click
            // listener here.
            if (!facebookLinked) {

                fbLoginView.setVisibility(View.VISIBLE);
                facebookView.setVisibility(View.GONE);

                fbLoginBtn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        core.mediaManager.playClick();
                        facebookLogin();
                    }
                });
            } else {

                facebookView.setVisibility(View.VISIBLE);
                fbLoginView.setVisibility(View.GONE);

                btnFacebook.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        sendFacebookRequests();
                    }
                });
            }

            // ACTION_SEND with type text/plain lets the system offer any app that accepts shared
            // plain text. The message comes from the application's getInviteMessage().
            btnContacts.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {

                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, CasinoApplication.sharedApplication.getInviteMessage());
                    sendIntent.setType("text/plain");
                    context.startActivity(sendIntent);
                }
            });
        }
    }

    /**
     * A new GameRequestDialog is created on every click. Its result is delivered through the
     * shared FacebookUtils.callbackManager, and each outcome shows a short toast using the
     * application context.
     */
    private void sendFacebookRequests() {

        FacebookDialogBase<GameRequestContent, GameRequestDialog.Result> requestDialog
                = new GameRequestDialog((Activity) context);

        requestDialog.registerCallback(FacebookUtils.callbackManager, new FacebookCallback<GameRequestDialog.Result>() {
            @Override
            public void onSuccess(GameRequestDialog.Result result) {

                Toast.makeText(context.getApplicationContext(), "Requests sent", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancel() {

                Toast.makeText(context.getApplicationContext(), "Requests canceled", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(FacebookException error) {

                Toast.makeText(context.getApplicationContext(), "Error sending requests", Toast.LENGTH_SHORT).show();
            }
        });

        requestDialog.show(new GameRequestContent.Builder().setMessage(getResources().getString(R.string.facebook_invite_message)).build());
    }

    private void facebookLogin() {

        // The context is cast to Activity for the login flow. A login error is ignored, so the
        // prompt simply stays visible.
        FacebookUtils.loginWithCallback((Activity) context, new FacebookLoginCallback() {
            @Override
            public void facebookLoginResult(LoginResult loginResult) {

                if (context != null) {

                    loadingIndicator.setVisibility(View.VISIBLE);

                    DebugLog.i(TAG, "facebookLogin: received user's AccessToken");
                    // Only the token string is sent to the server, and the loading indicator stays
                    // visible until facebookLinkCallback hides it. The metrics event is pinged
                    // through pingEventOnce.
                    core.facebookManager.facebookLink(loginResult.getAccessToken().getToken(),
                            facebookLinkCallback);
                    core.metricsManager.pingEventOnce(R.string.metrics_progress_fb_connect);
                }
            }

            @Override
            public void facebookLoginError(FacebookException e) {
            }
        });
    }
}

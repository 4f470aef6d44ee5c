/*
 * Decides when to show the app-rating dialog, keeping launch count, first-launch time,
 * significant-event count, reminder time and reminder factor in the default SharedPreferences.
 * appLaunched and significantEvent each update their own counter and then apply the same gate: the
 * rated and don't-show flags, the launch and day thresholds, at least 50 significant events, and a
 * reminder delay that doubles each time the dialog is dismissed without rating. showRateDialog
 * records the user's choice, which feeds the next gate.
 */
package ata.crayfish.casino.utility;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;

import ata.core.util.DebugLog;
import ata.crayfish.casino.MainActivity;
import ata.crayfish.casino.dialogs.RateDialog;

public class Appirater {
    private static final String TAG = Appirater.class.getName();
	
    private static final String PREF_DATE_FIRST_LAUNCHED = "appirater_date_first_launch";
    private static final String PREF_LAUNCH_COUNT = "appirater_launch_count";
    private static final String PREF_APP_VERSION_CODE = "appirater_version_code";
    private static final String PREF_SIGNIFICANT_EVENT_COUNT = "appirater_significant_event_count";
    private static final String PREF_RATE_CLICKED = "appirater_rate_clicked";
    private static final String PREF_DATE_REMINDER_PRESSED = "appirater_date_reminder_pressed";
    private static final String PREF_DONT_SHOW = "appirater_dont_show";
    private static final String PREF_REMINDER_FACTOR = "appirator_reminder_factor";
    
    /**
     * With LAUNCHES_UNTIL_PROMPT at 0 the launch check always passes, and with DAYS_UNTIL_PROMPT
     * at 0 the day check passes unless the clock reads earlier than the stored first launch.
     */
    private static final long DAYS_UNTIL_PROMPT = 0;
    private static final long LAUNCHES_UNTIL_PROMPT = 0;
    /**
     * Base reminder delay in days, multiplied by the stored reminder factor.
     */
    private static final long DAYS_BEFORE_REMINDER = 2;
    private static final long SIGNIFICANT_EVENT_UNTIL_PROMPT = 50;
    
    public static void appLaunched(Context context) {
        
        if(context == null)
        	return;
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        
        boolean dontShow = prefs.getBoolean(PREF_DONT_SHOW, false);
        boolean hasRated = prefs.getBoolean(PREF_RATE_CLICKED, false);
        // Once either flag is set, nothing is counted any more.
        if (dontShow || hasRated) { return; }
        
        SharedPreferences.Editor editor = prefs.edit();
        
        // Get launch counter
        long launch_count = prefs.getLong(PREF_LAUNCH_COUNT, 0);
        
        // Get date of first launch
        long date_firstLaunch = prefs.getLong(PREF_DATE_FIRST_LAUNCHED, 0);
        
        long significantEvents = prefs.getLong(PREF_SIGNIFICANT_EVENT_COUNT, 0);
        
        // Reset the counter if a new version is installed
        try {
            int versionCode = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionCode;
            // A changed version code restarts only the launch count; the first-launch date and the
            // significant-event count carry over.
            if (prefs.getInt(PREF_APP_VERSION_CODE, 0) != versionCode) {
                launch_count = 0;
            }
            editor.putInt(PREF_APP_VERSION_CODE, versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            DebugLog.e(TAG, "Failed to get app version code: "+e.getMessage());
        }
        
        // Increment launch counter
        launch_count++;
        editor.putLong(PREF_LAUNCH_COUNT, launch_count);
        
        // Zero means no first launch was recorded, so the date is written once and then kept.
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong(PREF_DATE_FIRST_LAUNCHED, date_firstLaunch);
        }
        
        // Commit changes
        editor.commit();
        
        // Show the rate dialog once enough launches, days and significant events have passed,
        // and the reminder delay (if any) has elapsed
        
        if (launch_count >= LAUNCHES_UNTIL_PROMPT
                && ((System.currentTimeMillis() >= date_firstLaunch + (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) && (significantEvents >= SIGNIFICANT_EVENT_UNTIL_PROMPT))) {
            
            long date_reminderPressed = prefs.getLong(PREF_DATE_REMINDER_PRESSED, 0);
        	// Zero means the dialog was never dismissed, so it is shown without waiting.
        	if( date_reminderPressed == 0 ){
        		showRateDialog(context, prefs);
            }else{
            	long reminder_factor = prefs.getLong(PREF_REMINDER_FACTOR, 1);
            	// The constants are long, so the product is computed in long. After the first
            	// dismissal the factor is 2 and the wait is 2 × 2 = 4 days; after the second it is
            	// 8 days.
            	if (System.currentTimeMillis() >= date_reminderPressed + (DAYS_BEFORE_REMINDER * reminder_factor * 24 * 60 * 60 * 1000)){
            		showRateDialog(context, prefs);
            	}
            }
        }
    }
    
    public static void significantEvent(Context context) {
        
        if(context == null)
        	return;
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        
        boolean dontShow = prefs.getBoolean(PREF_DONT_SHOW, false);
        boolean hasRated = prefs.getBoolean(PREF_RATE_CLICKED, false);
        if (dontShow || hasRated) { return; }
        
        // Increment significant event counter
        long significantEventCount = prefs.getLong(PREF_SIGNIFICANT_EVENT_COUNT, 0);
        // The count stops at 50, so once reached every later call passes the event check and the
        // reminder delay alone decides.
        if (significantEventCount < SIGNIFICANT_EVENT_UNTIL_PROMPT) {
        	significantEventCount++;
        	prefs.edit().putLong(PREF_SIGNIFICANT_EVENT_COUNT, significantEventCount).commit();
        }
        
        // Launch data is only read here; appLaunched is the method that writes it.
        long launch_count = prefs.getLong(PREF_LAUNCH_COUNT, 0);
        
        // Get date of first launch
        long date_firstLaunch = prefs.getLong(PREF_DATE_FIRST_LAUNCHED, 0);
        
        // Show the rate dialog once enough launches, days and significant events have passed,
        // and the reminder delay (if any) has elapsed
        
        if (launch_count >= LAUNCHES_UNTIL_PROMPT
                && ((System.currentTimeMillis() >= date_firstLaunch + (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) && (significantEventCount >= SIGNIFICANT_EVENT_UNTIL_PROMPT))) {
            
            long date_reminderPressed = prefs.getLong(PREF_DATE_REMINDER_PRESSED, 0);
        	if( date_reminderPressed == 0 ){
        		showRateDialog(context, prefs);
            }else{
            	long reminder_factor = prefs.getLong(PREF_REMINDER_FACTOR, 1);
            	if (System.currentTimeMillis() >= date_reminderPressed + (DAYS_BEFORE_REMINDER * reminder_factor * 24 * 60 * 60 * 1000)){
            		showRateDialog(context, prefs);
            	}
            }
        }
        
    }
    
    public static void showRateDialog(final Context context,
            final SharedPreferences prefs) {
    	
    	// One editor is shared by all the dialog's callbacks; each commits its own writes.
    	final SharedPreferences.Editor editor = prefs.edit();
    	RateDialog dialog = new RateDialog(context);
    	dialog.setListener(new RateDialog.Listener(){

			@Override
			public void onRate(View v) {
				try {
					// Opens the store page for this package; if no activity handles the market URI
					// the failure is logged and the rated flag is still set.
					context.startActivity(new Intent(Intent.ACTION_VIEW, Uri
							.parse("market://details?id=" + context.getPackageName())));
				} catch (ActivityNotFoundException e) {
					DebugLog.e(TAG, "Failed to open store page: "+e.getMessage());
				}
				if (editor != null) {
                    // Setting the rated flag stops appLaunched and significantEvent from counting
                    // or prompting again.
                    editor.putBoolean(PREF_RATE_CLICKED, true);
                    editor.commit();
                }
			}

			@Override
			public void onFeedback(View v) {
				// Feedback is shown only when the context is MainActivity, but the reminder is
				// postponed either way.
				if(context instanceof MainActivity)
					((MainActivity)context).showFeedback();
				if (editor != null) {
					editor.putLong(PREF_DATE_REMINDER_PRESSED, System.currentTimeMillis());
					// Reads the current factor (default 1) and stores it doubled, so successive
					// dismissals store 2, 4, 8.
					editor.putLong(PREF_REMINDER_FACTOR, prefs.getLong(PREF_REMINDER_FACTOR, 1) * 2);
					editor.commit();
				}
			}
    		
    	});
    	dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancelling the dialog postpones the reminder the same way as choosing feedback.
				if (editor != null) {
	                editor.putLong(PREF_DATE_REMINDER_PRESSED, System.currentTimeMillis());
					editor.putLong(PREF_REMINDER_FACTOR, prefs.getLong(PREF_REMINDER_FACTOR, 1) * 2);
	                editor.commit();
	            }
			}
    		
    	});
    	dialog.show();
    }
    
    public static boolean hasRated(Context context) {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    	return prefs.getBoolean(PREF_RATE_CLICKED, false);
    }
    
    /**
     * Writing false clears the rated flag, so counting and prompting resume unless don't-show is
     * set.
     */
    public static void setPrefRateClicked(Context context, boolean clicked) {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    	prefs.edit().putBoolean(PREF_RATE_CLICKED, clicked).commit();
    }
}

/*
 * Decides whether to show the consent dialog and records acceptance. Acceptance is tracked as the
 * highest accepted message id and compared against a fixed current version. The dialog appears
 * when that version is not yet accepted and either the locale's country is in a fixed list or
 * setShowGDPRDialog forced it on.
 */
package ata.core.managers;

import android.os.Bundle;

import ata.core.ATAApplication;
import ata.core.clients.Client;

import java.util.Arrays;

public class GDPRManager extends BaseRemoteManager {

    /**
     * Static, so each constructor call replaces the URL used by all instances.
     */
    private static String API_URL;
    private int gdprLastMessageId;
    private boolean showGDPRDialog;

    public GDPRManager(Client client, final String api_url) {
        super(client);
        GDPRManager.API_URL = api_url;
        gdprLastMessageId = 0;
    }

    public boolean shouldShowGDPRDialog() {
        // With current version 2, a stored id of 2 or more suppresses the dialog, while 0 or 1
        // lets it show.
        if (getGDPRMessageVersion() <= gdprLastMessageId) {
            return false;
        }

        return isEuropean() || showGDPRDialog;
    }

    public boolean hasAcceptedGDPRDialog() {
        return gdprLastMessageId >= getGDPRMessageVersion();
    }

    public boolean isEuropean() {
        String country = ATAApplication.sharedApplication.getResources().getConfiguration().locale.getCountry();

        return Arrays.asList(new String[]{"AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "CH", "GB"}).contains(country);
    }

    public void setGdprLastMessageId(int accepted) {
        this.gdprLastMessageId = accepted;
    }

    public void sendGDPRAcceptance() {
        // The local id is updated before the server call, and the reply is discarded. A failed
        // report therefore still counts as accepted locally.
        gdprLastMessageId = getGDPRMessageVersion();

        Bundle args = new Bundle();
        args.putInt("message_id", getGDPRMessageVersion());
        client.performRemoteCall(API_URL + "/message_accepted/", args, new VoidCallback(null));
    }

    public void setShowGDPRDialog(boolean showGDPR) {
        showGDPRDialog = showGDPR;
    }

    private int getGDPRMessageVersion() {
        int GDPR_MESSAGE_VERSION = 2;
        return GDPR_MESSAGE_VERSION;
    }

    public String getGDPRMessage(int game) {
        String msg = "";

        // Game 1 gets the offers text and game 3 adds video rewards; any other value gives an
        // empty message.
        if (game == 1) {
            msg = "To serve offers, we need to let our advertisers know about you. Do you allow us to pass along your information to our partners, who maintain a profile of you and provide targeted advertising?";
        } else if (game == 3) {
            msg = "To serve offers and video rewards, we need to let our advertisers know about you. Do you allow us to pass along your information to our partners, who maintain a profile of you and provide targeted advertising?\n\nYou can disable video rewards from the Settings menu at any time.";
        }

        return msg;
    }

}

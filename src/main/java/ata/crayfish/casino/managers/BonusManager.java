/*
 * Sends bonus-game moves to the game server and returns each reply as a WheelGameUpdate. action
 * and promptResponse differ only in the server path. Both go through one private helper that packs
 * the bonus game id and an integer value into a Bundle and wraps the callback in a ModelCallback.
 */
package ata.crayfish.casino.managers;

import android.os.Bundle;

import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;
import ata.crayfish.casino.models.WheelGameUpdate;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class BonusManager extends BaseRemoteManager {
    private static final String PATH_ACTION_REQUEST = "game/bonus_game/action";
    private static final String PATH_PROMPT_RESPONSE_REQUEST = "game/bonus_game/prompt_response";

    private static final String ARG_VALUE = "value";
    private static final String ARG_BONUS_GAME_ID = "bonus_game_id";


    private static final int MIN_WHEEL_VELOCITY = 300;
    private static final int MAX_WHEEL_VELOCITY = 2000;

    public BonusManager(Client client) {
        super(client);
    }

    public void action(int bonusGameId, int value, RemoteClient.Callback<WheelGameUpdate> callback) {
        performRemoteCall(PATH_ACTION_REQUEST, bonusGameId, value, callback);
    }

    public void promptResponse(int bonusGameId, int value, RemoteClient.Callback<WheelGameUpdate> callback) {
        performRemoteCall(PATH_PROMPT_RESPONSE_REQUEST, bonusGameId, value, callback);
    }

    /**
     * Shared by both public calls, so their requests carry the same two arguments and are parsed
     * the same way.
     */
    private void performRemoteCall(String path, int bonusGameId, int value, RemoteClient.Callback<WheelGameUpdate> callback) {
        client.performRemoteCall(path, buildArgs(bonusGameId, value), new ModelCallback(callback, WheelGameUpdate.class));
    }

    private Bundle buildArgs(int bonusGameId, int value) {
        Bundle args = new Bundle();
        args.putInt(ARG_BONUS_GAME_ID, bonusGameId);
        args.putInt(ARG_VALUE, value);
        return args;
    }

    /**
     * Source-only retention: the annotation is gone at run time, but its int constants remain
     * plain compile-time values that can be passed as an int.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface UserResponse {
        int NO = 1;
        int YES = 2;
        int FREE_SPIN = 3;
    }
}

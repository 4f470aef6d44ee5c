/*
 * Maps each kind of failure to a fixed English message for the user. getMessage returns it as a
 * CharSequence, the form that ModelException's constructor takes.
 */
package ata.core.util;

/**
 * The user-facing texts of common failures.
 */
public enum ErrorMessage {
    ABORT_RETRY("Unable to reach the server. Please check your connection and try again."),
    CACHE("Unable to read the cached game data. Please try again."),
    COULDNT_UPDATE("Couldn't update. Please try again."),
    INVALID_RESPONSE("Received an invalid response from the server. Please try again."),
    LOAD_GAME_SESSION("Unable to load your game session. Please try again."),
    LOGIN_RETRY("Unable to login. Please try again."),
    TECH_TREE_CACHE_WRITE("Unable to save the game data."),
    TECH_TREE_NOT_FOUND("The game data file could not be found."),
    TECH_TREE_LOAD("Unable to load the game data. Please try again."),
    TECH_TREE_READ("Unable to read the game data. Please try again.");

    private final String message;

    private ErrorMessage(String message) {
        this.message = message;
    }

    /**
     * Returns the same text on every call. JsonModel passes INVALID_RESPONSE's text when it hits a
     * missing key, a JSON error or a field-access error.
     */
    public CharSequence getMessage() {
        return message;
    }
}

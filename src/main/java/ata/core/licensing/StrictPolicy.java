package ata.core.licensing;

/**
 * Strict Policy. Access is allowed only when the last server response was 256.
 */
public class StrictPolicy implements Policy {

    /**
     * Only the latest response counts, and each new one overwrites the last.
     */
    private int mLastResponse;

    /**
     * Starts with response code 291, so access is denied until a server response arrives.
     */
    public StrictPolicy() {
        mLastResponse = 291;
    }

    /**
     * Process a new response from the license server.
     * This data will be used for computing future policy decisions.
     * @param response the result from validating the server response
     * @param rawData the raw server response data
     */
    @Override
    public void processServerResponse(int response, ResponseData rawData) {
        // rawData is ignored. Any response other than 256 removes access until a later 256
        // arrives.
        mLastResponse = response;
    }

    /**
     * Check if the user should be allowed access to the application.
     */
    @Override
    public boolean allowAccess() {
        if (mLastResponse == 256) {
            return true;
        } else {
            return false;
        }
    }

}

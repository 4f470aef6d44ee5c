package ata.core.licensing;

/**
 * Decides from the licence service's answers whether the app may be used.
 */
public interface Policy {

    /**
     * Licensed.
     */
    public static final int LICENSED = 256;
    /**
     * Not licensed.
     */
    public static final int NOT_LICENSED = 561;

    public void processServerResponse(int response, ResponseData rawData);

    public boolean allowAccess();
}

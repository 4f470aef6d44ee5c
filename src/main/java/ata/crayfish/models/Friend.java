package ata.crayfish.models;

/**
 * A row of the friends and followers lists. A non-zero activity triple is a game the friend can
 * be joined in; bidirectional false is a pending incoming request. The chip gift flags are also
 * changed locally after a collect or a send.
 */
public class Friend extends GameUser {
    public int slotLevel;
    public int activityType;
    public int activitySubType;
    public int activityId;
    public boolean bidirectional;
    public boolean chipGiftReceived;
    public boolean chipGiftSendingDisabled;
}

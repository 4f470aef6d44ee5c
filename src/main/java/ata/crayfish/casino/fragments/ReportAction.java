package ata.crayfish.casino.fragments;

/**
 * Actions offered by the profile's report menu, with their labels.
 */
public enum ReportAction {
    UNFRIEND("Unfriend"),
    REPORT_PHOTO("Report Photo"),
    REPORT_PLAYER("Report Player"),
    UNBLOCK("Unblock"),
    BLOCK("Block"),
    DISABLE_IMAGE_UPLOAD("Disable Image Upload"),
    DISABLE_MESSAGING("Disable Messaging");

    private final String text;

    ReportAction(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}

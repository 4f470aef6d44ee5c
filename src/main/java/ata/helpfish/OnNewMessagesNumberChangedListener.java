package ata.helpfish;

/**
 * Told the total number of unread support messages whenever it changes. A value of 0 or less means
 * there is nothing unread.
 */
public interface OnNewMessagesNumberChangedListener {
    void onNewMessagesNumberChanged(int totalNumber);
}

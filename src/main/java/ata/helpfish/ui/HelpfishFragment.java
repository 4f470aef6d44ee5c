package ata.helpfish.ui;

/**
 * The help screen: the tickets list, the new-ticket form and a ticket's messages.
 */
public class HelpfishFragment extends BaseHelpfishFragment {
}

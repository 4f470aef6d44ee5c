package ata.helpfish.ui;

/**
 * The form that opens a new support ticket with its first message.
 */
public class CreateTicketFragment extends BaseCreateTicketFragment {

    public static CreateTicketFragment newInstance() {
        return new CreateTicketFragment();
    }
}

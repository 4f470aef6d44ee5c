package ata.crayfish.casino.models;

/**
 * Someone who can be invited to the game, such as an address book contact.
 */
public class PlayerInvite {
	protected String name;

	public String getName() {
		return name;
	}
}

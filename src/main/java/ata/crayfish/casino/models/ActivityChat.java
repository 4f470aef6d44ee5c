package ata.crayfish.casino.models;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;

/**
 * One chat line. username_rgb 0 means the default colour.
 */
public class ActivityChat extends Model {
	public int id;
	public int user_id;
	public String username;
	public int username_rgb;
	public String message;
	public int timestamp;

	/**
	 * Which chat the line came from, set by ChatManager.
	 */
	@JsonModel.NotJson
	public int chatType;

	/**
	 * The same line by id, so a sent line that a later poll brings again shows once.
	 */
	@Override
	public boolean equals(Object o) {
		return o instanceof ActivityChat && ((ActivityChat) o).id == this.id;
	}

	@Override
	public int hashCode() {
		return id;
	}
}

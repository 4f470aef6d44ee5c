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
}

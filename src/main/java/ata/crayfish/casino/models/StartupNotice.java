package ata.crayfish.casino.models;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;

/**
 * Announcement shown at login; a blocking one keeps the user out of the game.
 */
public class StartupNotice extends Model {
	public int type;
	public String text;
	@JsonModel.Optional
	public String url;
	@JsonModel.Optional
	public String actionText;
	@JsonModel.Optional
	public String contentUrl;
}

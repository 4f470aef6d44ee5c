package ata.crayfish.models.packets;

import ata.core.meta.Model;
import ata.crayfish.models.Comment;

import com.google.common.collect.ImmutableList;

/**
 * A page of wall comments.
 */
public class PacketComments extends Model {
	public ImmutableList<Comment> array;
}

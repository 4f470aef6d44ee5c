package ata.crayfish.models;

import ata.core.meta.Model;

/**
 * A wall post. timestamp is in server seconds; itemId is 0 when no gift is attached.
 */
public class Comment extends Model {
    public int id;
    public int userId;
    public String username;
    public String comment;
    public int itemId;
    public int timestamp;
}

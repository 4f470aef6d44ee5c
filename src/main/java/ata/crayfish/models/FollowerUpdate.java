package ata.crayfish.models;

import ata.core.meta.Model;

/**
 * Result of a friend request or of accepting one. Nothing in it is read.
 */
public class FollowerUpdate extends Model {
}

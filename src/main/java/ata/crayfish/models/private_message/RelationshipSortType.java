package ata.crayfish.models.private_message;

/**
 * Sort order of a friends list. The ordinal is sent as sort_type: 0 default, 1 online first,
 * 2 alphabetical.
 */
public enum RelationshipSortType {
	RELATIONSHIP_SORT_TYPE_DEFAULT,
	RELATIONSHIP_SORT_TYPE_ONLINE,
	RELATIONSHIP_SORT_TYPE_ALPHABETICAL
}

/*
 * Base for models that report one of the numeric kinds below through getType().
 */
package ata.crayfish.casino.models;

import ata.core.meta.Model;

public abstract class Entity extends Model {
	protected static int type;

	public static final int NONE = 0;
	public static final int USER = 1;
	public static final int GROUP = 2;
	public static final int TABLE = 3;
	public static final int GROUP_CHAT_PREVIEW = 4;
	public static final int PRIVATE_MESSAGE_PREVIEW = 5;

	/** Check whether this entity is of the given type **/
	public boolean isType(final int type) {
		// The parameter shadows the static type field, so the argument is compared with the
		// subclass's getType() result, not with that field.
		return type == getType();
	}

	protected abstract int getType();
}

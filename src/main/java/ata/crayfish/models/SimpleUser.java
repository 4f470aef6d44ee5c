/*
 * Identifies a user by id and username, with equality and hashing on userId alone, so same-id
 * instances with different names are equal.
 */
package ata.crayfish.models;

import ata.core.meta.Model;

public class SimpleUser extends Model implements GenericUser {
	public int userId;
	public String username;
	
	@Override
	public int hashCode() {
		return ((Integer)userId).hashCode();
	}
	
	@Override
	public boolean equals(Object o) {
		return o instanceof SimpleUser && ((SimpleUser) o).userId == this.userId;
	}

	@Override
	public int getUserId() {
		return userId;
	}
}

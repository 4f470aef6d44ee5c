/*
 * An address-book entry used as a player invite, identified only by its integer id.
 */
package ata.crayfish.casino.models;

public class AddressBookContact extends PlayerInvite {
	private int id;
	private String phone;
	private String uri;
	
	/**
	 * A null name or phone becomes an empty string, so those getters never return null; uri is
	 * stored exactly as given.
	 */
	public AddressBookContact(int id, String name, String phone, String uri) {
		this.id = id;
		this.name = name;
		this.phone = phone;
		this.uri = uri;
		
		if(name == null)
			this.name = "";
		if(phone == null)
			this.phone = "";
	}
	
	public String getPhone() {
		return phone;
	}
	
	public String getUri() {
		return uri;
	}
	
	/**
	 * Two contacts are equal when their ids match, even if name, phone or uri differ; hashCode
	 * returns that id, so the two stay consistent.
	 */
	@Override
	public boolean equals(Object other) {
		if(other == null)
			return false;
		
		if(other == this)
			return true;
		
		if(!(other instanceof AddressBookContact))
			return false;
		
		AddressBookContact contact = (AddressBookContact)other;
		
		return (this.id == contact.id);
	}
	
	@Override
	public int hashCode() {
		return id;
	}
}

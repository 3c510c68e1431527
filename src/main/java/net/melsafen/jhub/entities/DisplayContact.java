/*
 * Holds a contact's id, display name and phone as a mutable entity, printed by toString as "name
 * (phone)". Equality and hashing read only the display name and phone, so two instances with
 * different ids compare equal.
 */
package net.melsafen.jhub.entities;

import app.db.model.Entity;

public class DisplayContact implements Entity {
	 Long id;
	 String displayName;
	 String phone;
	 
	
	public DisplayContact(Long id, String displayName, String phone) {
		this.displayName = displayName;
		this.id = id;
		this.phone = phone;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		// An exact class match is required, so an instance of a subclass never equals a
		// DisplayContact.
		if (o == null || DisplayContact.class != o.getClass())
			return false;

		DisplayContact that = (DisplayContact) o;

		if (displayName != null
				? !displayName.equals(that.displayName)
				: that.displayName != null)
			return false;
		if (phone != null ? !phone.equals(that.phone) : that.phone != null)
			return false;

		return true;
	}

	public String getDisplayName() {
		return displayName;
	}

	public Long getId() {
		return id;
	}

	public String getPhone() {
		return phone;
	}

	@Override
	public int hashCode() {
		// Matches equals by combining only name and phone, with a multiplier of 31 and 0 for a
		// null field.
		int result = displayName != null ? displayName.hashCode() : 0;
		result = 31 * result + (phone != null ? phone.hashCode() : 0);
		return result;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	
	public void setId(Long id) {
		this.id = id;
	}
	
	public void setPhone(String phone) {
		this.phone = phone;
	}
	
	@Override
	public String toString() {
		return displayName+" ("+this.phone+")"  ;
	}
}

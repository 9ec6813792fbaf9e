package com.dalsano.fb;

/**
 * The signed in Facebook user, as read from /me.
 */
public class FBUser {
	private String id;
	private String name;
	private String firstName;
	private String lastName;
	private String link;
	private String gender;
	private String timezone;
	private String locale;
	private String updatedTime;
	private String imageURL;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public void setTimezone(String timezone) {
		this.timezone = timezone;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	public void setUpdatedTime(String updatedTime) {
		this.updatedTime = updatedTime;
	}

	public String getImageURL() {
		return imageURL;
	}

	public void setImageURL(String imageURL) {
		this.imageURL = imageURL;
	}
}

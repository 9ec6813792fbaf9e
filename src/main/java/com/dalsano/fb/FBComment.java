package com.dalsano.fb;

/**
 * One Facebook comment: the commenter's picture URL, name and text.
 */
public class FBComment {
	private String imageurl;
	private String name;
	private String comment;

	public FBComment(String imageurl, String name, String comment) {
		this.imageurl = imageurl;
		this.name = name;
		this.comment = comment;
	}

	public String getImageurl() {
		return imageurl;
	}

	public String getName() {
		return name;
	}

	public String getComment() {
		return comment;
	}
}

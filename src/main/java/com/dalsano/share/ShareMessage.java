package com.dalsano.share;

import java.io.Serializable;

/**
 * A prepared share: the text, plus the link post fields for Facebook. Sent as an intent extra.
 */
public class ShareMessage implements Serializable {
	private static final long serialVersionUID = 1L;
	private String message;
	private String name;
	private String caption;
	private String description;
	private String link;
	private String postImageUrl;

	public ShareMessage(String message) {
		this.message = message;
	}

	public ShareMessage(String message, String name, String caption, String description, String link,
			String postImageUrl) {
		this.message = message;
		this.name = name;
		this.caption = caption;
		this.description = description;
		this.link = link;
		this.postImageUrl = postImageUrl;
	}

	public String getMessage() {
		return message;
	}

	public String getName() {
		return name;
	}

	public String getCaption() {
		return caption;
	}

	public String getDescription() {
		return description;
	}

	public String getLink() {
		return link;
	}

	public String getPostImageUrl() {
		return postImageUrl;
	}
}

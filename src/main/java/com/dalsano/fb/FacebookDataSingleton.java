/*
 * Single shared holder for the current post id and the latest comment and like lists; an enum with
 * one constant gives one instance per class loader. FacebookService sets the post id on start, and
 * its timer task replaces both lists from the timer's background thread. All three fields stay
 * null until set.
 */
package com.dalsano.fb;

import java.util.List;

public enum FacebookDataSingleton {
	INSTANCE;
	
	FacebookDataSingleton() {
	}
	private List<FBLike> currentLikes = null; 
	private List<FBComment> currentComments = null;
	private String postId = null;
	
	public List<FBLike> getCurrentLikes() {
		return currentLikes;
	}
	public void setCurrentLikes(List<FBLike> currentLikes) {
		this.currentLikes = currentLikes;
	}
	public List<FBComment> getCurrentComments() {
		return currentComments;
	}
	public void setCurrentComments(List<FBComment> currentComments) {
		this.currentComments = currentComments;
	}
	public String getPostId() {
		return postId;
	}
	public void setPostId(String postId) {
		this.postId = postId;
	}	
}

package com.dalsano.fb;

/**
 * One Facebook like: the id and name of who liked the post.
 */
public class FBLike {
	private String id;
	private String name;

	public FBLike(String id, String name) {
		this.id = id;
		this.name = name;
	}
}

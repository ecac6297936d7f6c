package com.jalvinex.sf.server.apps.news;

/**
 * Static class for news component constants
 */
public class NewsConstants {
	/*
	 * no instantiation
	 */
	private NewsConstants() {
	}

	/**
	 * Number of recent posts to show
	 */
	private static final int NUM_RECENT_POSTS = 5;

	/**
	 * Maximum number of characters valid post can contain.
	 */
	private static final int VALID_POST_LENGTH_BODY = 4000;

	/**
	 * Fixed at 5 recent posts.
	 */
	public static int getNumRecentPosts() {
		return NUM_RECENT_POSTS;
	}

	/**
	 * Fixed at 4000 characters for a post body.
	 */
	public static int getValidPostLengthBody() {
		return VALID_POST_LENGTH_BODY;
	}
}

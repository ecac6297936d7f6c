/*
 * Maps a component name to a new Feed implementation.
 */
package com.jalvinex.sf.client.common;

import com.jalvinex.sf.client.apps.discussion.PostsFeed;
import com.jalvinex.sf.client.apps.news.NewsFeed;
import com.jalvinex.sf.client.apps.tracker.MyArtifactsFeed;

/**
 * Factory Class used to get an a Feed class instance.
 */
public class FeedFactory {

    public final static String MY_ARTIFACTS = "assigned";
    public final static String MY_POSTS = "post";
    public final static String MY_NEWS = "news";

    /**
     * Each call builds a new feed; an unknown name returns null, and a null name throws
     * NullPointerException from equals.
     */
    public static Feed getInstance(String component) {

        Feed object = null;

        if (component.equals(MY_ARTIFACTS)) {
            object = new MyArtifactsFeed();
        }

        if (component.equals(MY_POSTS)) {
            object = new PostsFeed();
        }

        if (component.equals(MY_NEWS)) {
            object = new NewsFeed();
        }

        return object;
    }
}

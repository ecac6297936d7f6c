/*
 * Wraps a listener of any type T with its id, rank, filter and topic patterns. The constructor
 * turns each pattern into a matcher once, and matchesTopic accepts a topic when any matcher
 * accepts it.
 */
package com.galroto.ctf.event2;

import com.jalvinex.sf.server.services.event2.Event2Filter;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * A generic wrapper for the different types of listeners
 * 
 */
public class Event2ListenerWrap<T> {
    private int mId;
    private int mRank;
    private T mEventListener;
    private Event2Filter mEventFilter;
    private String[] mTopics;
    private TopicMatcher[] mTopicMatchers;

    public Event2ListenerWrap(int id, int rank, T eventListener,
            Event2Filter eventFilter, String[] topics) {
        // A null array becomes the single pattern "*", so the listener gets every topic. An empty
        // array gives no matchers, so matchesTopic always returns false.
        if (topics == null) {
            topics = new String[] { "*" };
        }
        mId = id;
        mRank = rank;
        mEventListener = eventListener;
        mEventFilter = eventFilter;
        mTopics = topics;
        mTopicMatchers = new TopicMatcher[topics.length];
        // "*" matches everything, "prefix.*" matches by prefix, anything else exactly
        for (int i = 0; i < topics.length; i++) {
            final String topic = topics[i];
            if ("*".equals(topic)) {
                mTopicMatchers[i] = new GlobalWilcard();
            } else {
                // Only the first ".*" counts, and pos + 1 keeps the dot: "tracker.*" gives the
                // prefix "tracker.", which matches "tracker.create" but not "trackers" or
                // "tracker".
                int pos = topic.indexOf(".*");
                if (pos != -1) {
                    mTopicMatchers[i] = new PartialWilcard(topic.substring(0,
                            pos + 1));
                } else {
                    mTopicMatchers[i] = new RegularMatch(topic);
                }
            }
        }
    }

    public int getRank() {
        return mRank;
    }

    public T getEventListener() {
        return mEventListener;
    }

    public Event2Filter getEventFilter() {
        return mEventFilter;
    }

    /**
     * The internal array is returned, but changing it does not change matching, since the matchers
     * were built from it in the constructor.
     */
    @SuppressFBWarnings("EI_EXPOSE_REP")
    public String[] getTopics() {
        return mTopics;
    }

    public int getId() {
        return mId;
    }

    /**
     * Returns at the first matcher that accepts, so the order of patterns affects only speed,
     * never the result.
     */
    public boolean matchesTopic(String topic) {
        boolean result = false;
        for (int i = 0; i < mTopicMatchers.length; i++) {
            if (mTopicMatchers[i].matches(topic)) {
                return true;
            }
        }
        return result;
    }

    private interface TopicMatcher {
        public boolean matches(String topic);
    }

    private static class GlobalWilcard implements TopicMatcher {
        public boolean matches(String topic) {
            return true;
        }
    }

    private static class PartialWilcard implements TopicMatcher {
        private String mPartialTopic;

        public PartialWilcard(String partialTopic) {
            mPartialTopic = partialTopic;
        }

        public boolean matches(String topic) {
            return topic.startsWith(mPartialTopic);
        }
    }

    private static class RegularMatch implements TopicMatcher {
        private String mRegularTopic;

        public RegularMatch(String regularTopic) {
            mRegularTopic = regularTopic;
        }

        public boolean matches(String topic) {
            return topic.equals(mRegularTopic);
        }
    }
}

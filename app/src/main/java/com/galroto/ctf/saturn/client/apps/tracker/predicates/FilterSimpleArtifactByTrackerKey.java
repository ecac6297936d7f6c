/*
 * Guava predicate accepting a SimpleArtifact only when its tracker id is in the tracker key
 * collection given at construction. The field keeps the caller's collection reference, so later
 * changes to that collection change what the filter accepts.
 */
package com.galroto.ctf.saturn.client.apps.tracker.predicates;

import com.galroto.ctf.saturn.client.apps.tracker.SimpleArtifact;
import com.google.common.base.Predicate;

import java.util.Collection;

import org.apache.commons.lang.Validate;

public class FilterSimpleArtifactByTrackerKey<T extends SimpleArtifact> implements Predicate<T>
{

    private Collection<String> mTrackerKeys;

    public FilterSimpleArtifactByTrackerKey(Collection<String> trackerKeys)
    {
        Validate.notEmpty(trackerKeys, "tracker keys can't be empty");
        mTrackerKeys = trackerKeys;
    }

    @Override
    public boolean apply(T row)
    {
        return mTrackerKeys.contains(row.getTrackerId());
    }

}

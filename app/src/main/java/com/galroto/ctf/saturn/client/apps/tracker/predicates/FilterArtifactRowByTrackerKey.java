/*
 * Guava predicate accepting an ArtifactRow only when the GUID of its folder id is in the tracker
 * key collection given at construction.
 */
package com.galroto.ctf.saturn.client.apps.tracker.predicates;

import com.google.common.base.Predicate;
import com.jalvinex.sf.server.services.tracker.ArtifactRow;

import java.util.Collection;

import org.apache.commons.lang.Validate;

public class FilterArtifactRowByTrackerKey<T extends ArtifactRow> implements Predicate<T>
{

    private Collection<String> mTrackerKeys;

    public FilterArtifactRowByTrackerKey(Collection<String> trackerKeys)
    {
        // Rejects a null or empty collection up front, since an empty one could never match any
        // row.
        Validate.notEmpty(trackerKeys, "tracker keys can't be empty");
        mTrackerKeys = trackerKeys;
    }

    @Override
    public boolean apply(T row)
    {
        return mTrackerKeys.contains(row.getFolderId().getGuid());
    }

}

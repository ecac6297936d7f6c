/*
 * Serializable holder for one search outcome: the raw results map and the form state that produced
 * it, plus a quick-jump flag. The converted results map and the object type that hit the result
 * limit start as null and are filled in later through their setters. Truncated object types
 * accumulate in a set that callers can only read.
 */
package com.jalvinex.sf.client.apps.search;

import com.jalvinex.sf.server.types.ObjectType;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SearchResults implements Serializable {

    private static final long serialVersionUID = 1398941624534872929L;

    private Map mFormState;

    private Map mResultsMap;

    private Map mConvertedResultsMap;

    private ObjectType mMaxResultsObjectType;

    private boolean mQuickJumpResults;

    /**
     * Initialized at construction and never replaced, so the view returned by the getter always
     * refers to this same set.
     */
    private Set<String> mTruncatedObjectTypes = new HashSet<String>();

    public SearchResults(Map resultsMap, Map formState, boolean quickJumpResults) {
        setResultsMap(resultsMap);
        setFormState(formState);
        setQuickJumpResults(quickJumpResults);
        // Both derived values start as null until a caller sets them.
        setConvertedResultsMap(null);
        setMaxResultsObjectType(null);
    }

    public void setFormState(Map formState) {
        mFormState = formState;
    }

    public Map getFormState() {
        return mFormState;
    }

    public void setResultsMap(Map resultsMap) {
        mResultsMap = resultsMap;
    }

    public Map getResultsMap() {
        return mResultsMap;
    }

    public void setQuickJumpResults(boolean quickJumpResults) {
        mQuickJumpResults = quickJumpResults;
    }

    public boolean isQuickJumpResults() {
        return mQuickJumpResults;
    }

    public Map getConvertedResultsMap() {
        return mConvertedResultsMap;
    }

    public void setConvertedResultsMap(Map convertedResultsMap) {
        mConvertedResultsMap = convertedResultsMap;
    }

    public ObjectType getMaxResultsObjectType() {
        return mMaxResultsObjectType;
    }

    public void setMaxResultsObjectType(ObjectType maxResultsObjectType) {
        mMaxResultsObjectType = maxResultsObjectType;
    }

    /**
     * Despite the name, this adds to the existing set rather than replacing it, so repeated calls
     * merge their entries and duplicates collapse. Passing null throws a NullPointerException from
     * addAll.
     */
    public void setTruncatedObjectTypes(Set<String> truncatedObjectTypes) {
        mTruncatedObjectTypes.addAll(truncatedObjectTypes);
    }

    public Set<String> getTruncatedObjectTypes() {
        // The view is read-only but live: types added later through the setter show up in a view
        // obtained earlier.
        return Collections.unmodifiableSet(mTruncatedObjectTypes);
    }
}

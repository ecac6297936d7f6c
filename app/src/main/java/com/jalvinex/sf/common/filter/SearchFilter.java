package com.jalvinex.sf.common.filter;

import com.jalvinex.sf.server.types.ObjectType;

/**
 * A full text search of a field: the rows kept are those whose text matches the search string
 * (word search, as typed by the user). It can also search the comments and attachments of the
 * object.
 */
public class SearchFilter extends Filter {

    private static final long serialVersionUID = 1L;

    /** The field searched. */
    private final SearchFilterable mTarget;

    /** The search string. */
    private final String mSearchString;

    /** Whether the object itself (the whole indexed text of the field) is searched. */
    private final boolean mSearchObject;

    /** Whether the comments of the object are searched too. */
    private final boolean mSearchComments;

    /** Whether the attachments of the object are searched too. */
    private final boolean mSearchAttachments;

    /** The type of the objects searched, null when not given. */
    private final ObjectType mObjectType;

    private SearchFilter(SearchFilterable target, String searchString, ObjectType objectType, boolean searchObject,
            boolean searchComments, boolean searchAttachments) {
        mTarget = target;
        mObjectType = objectType;
        mSearchString = searchString;
        mSearchObject = searchObject;
        mSearchComments = searchComments;
        mSearchAttachments = searchAttachments;
    }

    /**
     * @param target the field searched
     * @param searchString the search string
     * @param searchObject whether the object itself is searched
     */
    public static SearchFilter newSearchFilter(SearchFilterable target, String searchString, boolean searchObject) {
        return new SearchFilter(target, searchString, null, searchObject, false, false);
    }

    /**
     * @param target the field searched
     * @param searchString the search string
     * @param searchObject whether the object itself is searched
     * @param searchComments whether the comments of the object are searched too
     * @param searchAttachments whether the attachments of the object are searched too
     */
    public static SearchFilter newSearchFilter(SearchFilterable target, String searchString, boolean searchObject,
            boolean searchComments, boolean searchAttachments) {
        return new SearchFilter(target, searchString, null, searchObject, searchComments, searchAttachments);
    }

    /**
     * @param target the field searched
     * @param searchString the search string
     * @param objectType the type of the objects searched, whose comments and attachments are the
     *            ones searched
     * @param searchObject whether the object itself is searched
     * @param searchComments whether the comments of the object are searched too
     * @param searchAttachments whether the attachments of the object are searched too
     */
    public static SearchFilter newSearchFilter(SearchFilterable target, String searchString, ObjectType objectType,
            boolean searchObject, boolean searchComments, boolean searchAttachments) {
        return new SearchFilter(target, searchString, objectType, searchObject, searchComments, searchAttachments);
    }

    /**
     * @return the field searched
     */
    public SearchFilterable getTarget() {
        return mTarget;
    }

    /**
     * @return the search string
     */
    public String getSearchString() {
        return mSearchString;
    }

    /**
     * @return the type of the objects searched, null when not given
     */
    public ObjectType getObjectType() {
        return mObjectType;
    }

    /**
     * @return whether the object itself is searched
     */
    public boolean isSearchObject() {
        return mSearchObject;
    }

    /**
     * @return whether the comments of the object are searched too
     */
    public boolean isSearchComments() {
        return mSearchComments;
    }

    /**
     * @return whether the attachments of the object are searched too
     */
    public boolean isSearchAttachments() {
        return mSearchAttachments;
    }
}

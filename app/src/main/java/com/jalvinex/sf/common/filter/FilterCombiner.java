package com.jalvinex.sf.common.filter;

import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ObjectType;
import com.jalvinex.sf.server.types.ProjectPath;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A filter joining other filters; {@link FilterAndCombiner} keeps the rows matching all of them,
 * {@link FilterOrCombiner} those matching any of them. The filters are kept in the order they
 * were added.
 * <p>
 * A combiner used for a search also carries the search string and what the search covers (the
 * objects, their comments, their attachments), and the permission check (RBAC parameters) the
 * service adds so that only the rows the user may see are returned.
 */
public abstract class FilterCombiner extends Filter {

    private static final long serialVersionUID = 1L;

    /** The joined filters. */
    private final Set<Filter> mFilterSet = new LinkedHashSet<Filter>();

    /** The search string, or null. */
    private String mQueryString;

    /** Whether the objects themselves are searched. */
    private boolean mSearchObject;

    /** Whether the comments of the objects are searched. */
    private boolean mSearchComments;

    /** Whether the attachments of the objects are searched. */
    private boolean mSearchAttachments;

    /** The object type whose comments and attachments are searched, or null. */
    private ObjectType mObjectTypeForSearchCommentAttachment;

    /** The query alias of the object id the found comments and attachments are joined on, or null. */
    private String mPkAliasForSearchCommentAttachment;

    /** The projects the user chose to restrict the search to, or null. */
    private ProjectPath[] mProjectPathsSelected;

    /** True once RBAC parameters were set. */
    private boolean mHasRBACParameters;

    /** The projects whose permissions are checked, or null. */
    private ProjectPath[] mRBACProjectPaths;

    /** The folder whose permissions are checked, or null. */
    private FolderPath mRBACFolderPath;

    /** The project of that folder, or null. */
    private ProjectPath mRBACProjectPath;

    /** The operation the user must be allowed, or null. */
    private Operation mRBACOperation;

    /** The field holding the folder path of a row, or null. */
    private Filterable mFolderPathFilterable;

    /** The field holding the project path of a row, or null. */
    private Filterable mProjectPathFilterable;

    /** Whether the whole folder tree below the folder is covered. */
    private boolean mRecursive;

    /** Whether the folders of the rows form a hierarchy whose permissions are inherited. */
    private boolean mHierarchyTypeFolder;

    protected FilterCombiner() {
    }

    /**
     * @param filters the filters to join
     */
    protected FilterCombiner(Filter[] filters) {
        if (filters != null) {
            for (Filter filter : filters) {
                add(filter);
            }
        }
    }

    /**
     * @param queryString the search string
     * @param searchObject whether the objects themselves are searched
     * @param searchComments whether the comments of the objects are searched
     * @param searchAttachments whether the attachments of the objects are searched
     */
    protected FilterCombiner(String queryString, boolean searchObject, boolean searchComments,
            boolean searchAttachments) {
        mQueryString = queryString;
        mSearchObject = searchObject;
        mSearchComments = searchComments;
        mSearchAttachments = searchAttachments;
    }

    /**
     * Adds a filter; null is ignored.
     */
    public void add(Filter filter) {
        if (filter != null) {
            mFilterSet.add(filter);
        }
    }

    /**
     * Removes a filter.
     */
    public void remove(Filter filter) {
        mFilterSet.remove(filter);
    }

    /**
     * @return the joined filters, in the order they were added (the combiner's own set)
     */
    public Set getFilterSet() {
        return mFilterSet;
    }

    /**
     * @return the number of joined filters
     */
    public int size() {
        return mFilterSet.size();
    }

    /**
     * @return the search string, or null
     */
    public String getQueryString() {
        return mQueryString;
    }

    /**
     * @return whether the objects themselves are searched
     */
    public boolean isSearchObject() {
        return mSearchObject;
    }

    /**
     * @return whether the comments of the objects are searched
     */
    public boolean isSearchComments() {
        return mSearchComments;
    }

    /**
     * @return whether the attachments of the objects are searched
     */
    public boolean isSearchAttachments() {
        return mSearchAttachments;
    }

    /**
     * @param objectType the object type whose comments and attachments are searched
     */
    public void setObjectTypeForSearchCommentAttachment(ObjectType objectType) {
        mObjectTypeForSearchCommentAttachment = objectType;
    }

    /**
     * @return the object type whose comments and attachments are searched, or null
     */
    public ObjectType getObjectTypeForSearchCommentAttachment() {
        return mObjectTypeForSearchCommentAttachment;
    }

    /**
     * @param pkAlias the query alias of the object id the found comments and attachments are
     *            joined on
     */
    public void setPkAliasForSearchCommentAttachment(String pkAlias) {
        mPkAliasForSearchCommentAttachment = pkAlias;
    }

    /**
     * @return the query alias of the object id the found comments and attachments are joined on
     */
    public String getPkAliasForSearchCommentAttachment() {
        return mPkAliasForSearchCommentAttachment;
    }

    /**
     * @param projectPaths the projects the user chose to restrict the search to
     */
    public void setProjectPathsSelected(ProjectPath[] projectPaths) {
        mProjectPathsSelected = projectPaths;
    }

    /**
     * @return the projects the user chose to restrict the search to, or null
     */
    public ProjectPath[] getProjectPathsSelected() {
        return mProjectPathsSelected;
    }

    /**
     * Restricts the rows to the given projects; no folder permission is checked.
     *
     * @param projectPaths the projects
     */
    public void setRBACParameters(ProjectPath[] projectPaths) {
        mRBACProjectPaths = projectPaths;
        mHasRBACParameters = true;
    }

    /**
     * Restricts the rows to the given projects and to the folders in which the user is allowed
     * the operation.
     *
     * @param projectPaths the projects
     * @param operation the operation the user must be allowed on the folder of a row
     * @param pathFilterable the field holding the folder path of a row
     * @param projectPathFilterable the field holding the project path of a row
     * @param isHierarchyTypeFolder whether the folders form a hierarchy whose permissions are
     *            inherited
     */
    public void setRBACParameters(ProjectPath[] projectPaths, Operation operation, SearchFilterable pathFilterable,
            SearchFilterable projectPathFilterable, boolean isHierarchyTypeFolder) {
        mRBACProjectPaths = projectPaths;
        mRBACOperation = operation;
        mFolderPathFilterable = pathFilterable;
        mProjectPathFilterable = projectPathFilterable;
        mHierarchyTypeFolder = isHierarchyTypeFolder;
        mHasRBACParameters = true;
    }

    /**
     * Restricts the rows to the folders below a folder in which the user is allowed the
     * operation.
     *
     * @param folderPath the folder
     * @param projectPath the project of the folder
     * @param operation the operation the user must be allowed on the folder of a row
     * @param folderPathFilterable the field holding the folder path of a row
     * @param projectPathFilterable the field holding the project path of a row
     * @param recursive whether the whole folder tree below the folder is covered
     * @param isHierarchyTypeFolder whether the folders form a hierarchy whose permissions are
     *            inherited
     */
    public void setRBACParameters(FolderPath folderPath, ProjectPath projectPath, Operation operation,
            Filterable folderPathFilterable, Filterable projectPathFilterable, boolean recursive,
            boolean isHierarchyTypeFolder) {
        mRBACFolderPath = folderPath;
        mRBACProjectPath = projectPath;
        mRBACProjectPaths = (projectPath == null) ? null : new ProjectPath[] { projectPath };
        mRBACOperation = operation;
        mFolderPathFilterable = folderPathFilterable;
        mProjectPathFilterable = projectPathFilterable;
        mRecursive = recursive;
        mHierarchyTypeFolder = isHierarchyTypeFolder;
        mHasRBACParameters = true;
    }

    /**
     * Replaces the operation that the permission check of the RBAC parameters is made with.
     *
     * @param operation the operation
     */
    public void setOperation(Operation operation) {
        mRBACOperation = operation;
    }

    /**
     * @return true once RBAC parameters were set
     */
    public boolean hasRBACParameters() {
        return mHasRBACParameters;
    }

    /**
     * @return the projects whose permissions are checked, or null
     */
    public ProjectPath[] getRBACProjectPaths() {
        return mRBACProjectPaths;
    }

    /**
     * @return the folder whose permissions are checked, or null
     */
    public FolderPath getRBACFolderPath() {
        return mRBACFolderPath;
    }

    /**
     * @return the project of that folder, or null
     */
    public ProjectPath getRBACProjectPath() {
        return mRBACProjectPath;
    }

    /**
     * @return the operation the user must be allowed, or null
     */
    public Operation getRBACOperation() {
        return mRBACOperation;
    }

    /**
     * @return the field holding the folder path of a row, or null
     */
    public Filterable getFolderPathFilterable() {
        return mFolderPathFilterable;
    }

    /**
     * @return the field holding the project path of a row, or null
     */
    public Filterable getProjectPathFilterable() {
        return mProjectPathFilterable;
    }

    /**
     * @return whether the whole folder tree below the folder is covered
     */
    public boolean isRecursive() {
        return mRecursive;
    }

    /**
     * @return whether the folders form a hierarchy whose permissions are inherited
     */
    public boolean isHierarchyTypeFolder() {
        return mHierarchyTypeFolder;
    }
}

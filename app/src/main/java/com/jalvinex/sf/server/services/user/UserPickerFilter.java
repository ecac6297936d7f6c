package com.jalvinex.sf.server.services.user;

import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.server.types.Path;

import java.io.Serializable;

/**
 * What a user picker offers: the users of the scope (a project, folder or item path) that hold an
 * operation, the members of the scope project or all users (the project members mode), optionally
 * only the creators or editors of items, and a search text.
 */
public class UserPickerFilter implements Serializable {

    private static final long serialVersionUID = 3920632637711433239L;

    private Path mPathScope;

    private Operation mOperationScope;

    private String mScopeProjectMembers;

    private boolean mItemCreators;

    private boolean mItemEditors;

    private String mWildCard;

    /**
     * @param pathScope the path the picker is opened for
     * @param operationScope the operation the users must hold on the path, or null
     * @param scopeProjectMembers which users are offered, e.g. "members_project" or "all_users"
     * @param itemCreators true to offer the creators of items only
     * @param itemEditors true to offer the editors of items only
     */
    public UserPickerFilter(Path pathScope, Operation operationScope, String scopeProjectMembers, boolean itemCreators,
        boolean itemEditors) {
        mPathScope = pathScope;
        mOperationScope = operationScope;
        mScopeProjectMembers = scopeProjectMembers;
        mItemCreators = itemCreators;
        mItemEditors = itemEditors;
    }

    /**
     * A copy of another filter.
     *
     * @param other the filter to copy
     */
    public UserPickerFilter(UserPickerFilter other) {
        this(other.mPathScope, other.mOperationScope, other.mScopeProjectMembers, other.mItemCreators,
            other.mItemEditors);
        mWildCard = other.mWildCard;
    }

    /**
     * @return the path the picker is opened for
     */
    public Path getPathScope() {
        return mPathScope;
    }

    /**
     * @return the operation the users must hold on the path, or null
     */
    public Operation getOperationScope() {
        return mOperationScope;
    }

    /**
     * @param operationScope the operation the users must hold on the path, or null
     */
    public void setOperationScope(Operation operationScope) {
        mOperationScope = operationScope;
    }

    /**
     * @return which users are offered
     */
    public String getScopeProjectMembers() {
        return mScopeProjectMembers;
    }

    /**
     * @param scopeProjectMembers which users are offered
     */
    public void setScopeProjectMembers(String scopeProjectMembers) {
        mScopeProjectMembers = scopeProjectMembers;
    }

    /**
     * @return true if only the creators of items are offered
     */
    public boolean isItemCreators() {
        return mItemCreators;
    }

    /**
     * @return true if only the editors of items are offered
     */
    public boolean isItemEditors() {
        return mItemEditors;
    }

    /**
     * @return the search text
     */
    public String getWildCard() {
        return mWildCard;
    }

    /**
     * @param wildCard the search text
     */
    public void setWildCard(String wildCard) {
        mWildCard = wildCard;
    }
}

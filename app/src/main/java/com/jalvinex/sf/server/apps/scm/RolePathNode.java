package com.jalvinex.sf.server.apps.scm;

import com.galroto.ctf.base.SfSystemException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Class representing a node in the role path tree.  A Node will know about its
 * parent node and its children nodes as well as the role permissions for that node.
 *
 */
public class RolePathNode {
  // path permission types used within the code path
  private static final String TYPE_NONE = "none";
  private static final String TYPE_VIEW = "view";
  private static final String TYPE_COMMIT = "commit";

  /* role path node (representing a repo path) */
  private RolePathNode mParentNode;
  private Set<RolePathNode> mChildrenNodeSet = new HashSet<RolePathNode>();

  /* role -> permission mapping */
  private Map<String, String> mRoleToPermMap = new HashMap<String, String>();

  /* calculated permission and roles associated with permission */
  private String mFinalPerm = null;
  /**
   * Replaced by calculatePerm with the role set of the winning permission; it stays empty until
   * then.
   */
  private Set<String> mFinalPermRoles = new HashSet<String>();
  private Set<String> mViewPermRoles = new HashSet<String>();

  /* node path - full path this node represents */
  private String mFullPathString;

  /* same permission as parent flag */
  private boolean mSamePermissionAsParent = false;

  /**
   * Constructor.
   *
   * @param fullPath - full path of repo path this node represents
   */
  public RolePathNode(String fullPath) {
    mFullPathString = fullPath;
  }

  /**
   * Return full repository path.
   *
   * @return repository path
   */
  public String getFullPath() {
    return mFullPathString;
  }

  /**
   * Return whether role permission is explicitly defined for the node.
   *
   * @return whether role permission is explicitly defined for the node
   */
  public boolean hasPerm() {
    return (mRoleToPermMap.size() > 0);
  }

  /**
   * Add explicitly defined role permission for the node.
   *
   * @param roleIdentifer role's identifier
   * @param permType role's permission type
   */
  public void addPerm(String roleIdentifer, String permType) {
    mRoleToPermMap.put(roleIdentifer, permType);
  }

  /**
   * Calculate permission for the node.
   *
   * @param hasWildCard current path has wildcard attached to it
   * @return path permission
   */
  public String calculatePerm(boolean hasWildCard) {
    // The result is memoized. The first call's hasWildCard decides it, and later calls return it
    // whatever argument they pass.
    if (mFinalPerm != null) {
      return mFinalPerm;
    }

    boolean commitDefined = false;
    boolean viewDefined = false;
    boolean noneDefined = false;

    Set<String> commitRoles = new HashSet<String>();
    Set<String> noneRoles = new HashSet<String>();

    /* roles with explicitly defined permission */
    for (Map.Entry<String, String> entry : mRoleToPermMap.entrySet()) {
      String roleIdentifer = entry.getKey();
      String perm = entry.getValue();
      if (TYPE_COMMIT.equals(perm)) {
        commitDefined = true;
        commitRoles.add(roleIdentifer);
      } else if (TYPE_VIEW.equals(perm)) {
        viewDefined = true;
        mViewPermRoles.add(roleIdentifer);
      } else if (TYPE_NONE.equals(perm)) {
        noneDefined = true;
        noneRoles.add(roleIdentifer);
      }
    }

    /* inherit permissions from parent if necessary */
    String parentPerm = null;
    RolePathNode ancestorNode = null;

    // With a wildcard, only this node's explicit rules count. Nothing is inherited and
    // mSamePermissionAsParent is never set.
    if (!hasWildCard) {
      // no wildcard in path - inherit from the closest ancestor with explicit permissions

      ancestorNode = getAncestorNode();
      if (ancestorNode != null) {
        // The ancestor is always calculated without a wildcard, recursively, and its result is
        // memoized on that node.
        parentPerm = ancestorNode.calculatePerm(false);

        // A none ancestor passes nothing down; roles not listed on this node get no permission
        // from it.
        if (!TYPE_NONE.equals(parentPerm)) {
          Set<String> ancestorRoles = ancestorNode.getFinalPermRoles();
          // Roles with their own explicit entry on this node keep it; only unlisted roles inherit.
          Set<String> inheritedRoles = getInheritedRoles(ancestorRoles);

          if (TYPE_COMMIT.equals(parentPerm)) {
            if (!inheritedRoles.isEmpty()) {
              commitDefined = true;
              commitRoles.addAll(inheritedRoles);
            }

            // add view permission as well
            Set<String> ancestorViewRoles = ancestorNode.getViewPermRoles();
            // Under a commit ancestor, its view roles are inherited too. For example, ancestor
            // A=commit and B=view with no rules here gives commit for {A}, and B stays in
            // mViewPermRoles.
            Set<String> inheritedViewRoles = getInheritedRoles(ancestorViewRoles);
            if (!inheritedViewRoles.isEmpty()) {
              viewDefined = true;
              mViewPermRoles.addAll(inheritedViewRoles);
            }
          } else {
            // view permission inherited from parent
            if (!inheritedRoles.isEmpty()) {
              viewDefined = true;
              mViewPermRoles.addAll(inheritedRoles);
            }
          }
        }
      }
    }

    /* set permission and associated roles */
    if (commitDefined) {
      // Precedence is commit over view over none. For example, A=commit and B=view gives commit
      // with final roles {A}.
      mFinalPerm = TYPE_COMMIT;
      mFinalPermRoles = commitRoles;
    } else if (viewDefined) {
      mFinalPerm = TYPE_VIEW;
      mFinalPermRoles = mViewPermRoles;
    } else if (noneDefined) {
      mFinalPerm = TYPE_NONE;
      mFinalPermRoles = noneRoles;
    } else {
      // Reached when nothing applies: no known permission string on this node, and nothing
      // inherited because of a wildcard, no ancestor with rules, or a none ancestor.
      throw new SfSystemException("calculatePerm called on bad node: " + getFullPath());
    }

    /* for wildcard, just return the mFinalPerm */
    if (hasWildCard) {
      return mFinalPerm;
    }

    /* set same permission with parent */
    if ((ancestorNode != null) && (mFinalPerm.equals(parentPerm))) {
      // Compares only the permission type, not the roles. A parent with commit for {A} and a child
      // with commit for {B} still counts as the same.
      mSamePermissionAsParent = true;
    }

    return mFinalPerm;
  }

  /**
   * Return the ancestor's permission roles for which the current node
   * has no explicitly defined permission.
   *
   * @param ancestorRoles ancestor's permission roles
   * @return child's inherted permission roles
   */
  public Set<String> getInheritedRoles(Set<String> ancestorRoles) {
    // An empty ancestor set gives an empty result.
    Set<String> roles = new HashSet<String>();
    for (String roleIdentifer : ancestorRoles) {
      if (!mRoleToPermMap.containsKey(roleIdentifer)) {
        // inherit permission from parent
        roles.add(roleIdentifer);
      }
    }
    return roles;
  }

  /**
   * Return node's final permission roles.
   *
   * @return final permission roles
   */
  public Set<String> getFinalPermRoles() {
    // Returns the live set, not a copy.
    return mFinalPermRoles;
  }

  /**
   * Return node's view permission roles.
   *
   * @return view permission roles
   */
  public Set<String> getViewPermRoles() {
    return mViewPermRoles;
  }

  /**
   * Return closet ancestor path node that has explicitly defined permission.
   *
   * @return closet ancestor path node
   */
  public RolePathNode getAncestorNode() {
    // search up the tree until the first node with a perm rule is found
    RolePathNode node = getParentNode();
    // Skips ancestors without explicit rules and returns null when none exist up to the root.
    while (node != null && node.hasPerm() == false) {
      node = node.getParentNode();
    }
    return node;
  }

  /**
   * Return node's parent node.
   *
   * @return parent node
   */
  private RolePathNode getParentNode() {
    return mParentNode;
  }

  /**
   * Set node's parent node.
   *
   * @param parentNode parent node
   */
  private void setParentNode(RolePathNode parentNode) {
    mParentNode = parentNode;
  }

  /**
   * Add a child node.
   *
   * @param childNode child node
   */
  public void addChild(RolePathNode childNode) {
    // Also sets the parent link. Adding the same child to a second node moves its parent link
    // there, but it stays in both child sets.
    mChildrenNodeSet.add(childNode);
    childNode.setParentNode(this);
  }

  /**
   * Return all children nodes.
   *
   * @return children nodes
   */
  public Set<RolePathNode> getChildrenNodes() {
    return mChildrenNodeSet;
  }

  /**
   * Return whether path permission is the same as parent.
   *
   * @return whether path permission is the same as parent
   */
  public boolean isSamePermissionAsParent() {
    return mSamePermissionAsParent;
  }
}

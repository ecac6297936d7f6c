package com.jalvinex.sf.client.apps.sfmain;

import com.jalvinex.sf.client.common.validator.SfValidatorForm;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

/**
 * Struts Form bean for the add user form.
 *
 */
public class AddUserForm extends SfValidatorForm {

    /**
     * Fixed so that serialized instances of this form stay compatible.
     */
    private static final long serialVersionUID = 3688193732543362340L;
    private String mUsername;
    private String[] mGlobalRoles;
    private String[] mRoles;
    private String[] mInheritedRoles;
    /** Various usernames */
    private String[] mUsernames;

    private String mSearchFullName;
    private String mSearchUserName;
    private String mSearchEmail;
    private String mSearchCurrentMember;
    /**
     * "All Site Users" makes the action list every active user. Any other value, or null, lists
     * only users outside the project.
     */
    private String mShowMember;

    /**
     * This may hold the field's placeholder text, which the action treats the same as an empty
     * search.
     */
    private String mSearchString;

    /**
     * Gets the username.
     *
     * @return The username
     */
    public String getUsername() {
        return mUsername;
    }


    /**
     * Sets the username.
     *
     * @param username The username
     */
    public void setUsername(String username) {
        mUsername = username;
    }

   /**
    * Gets the search string.
    *
    * @return The search string
    */
   public String getSearchString() {
      return mSearchString;
   }

   /**
    * Sets the search string.
    *
    * @param searchString The search string
    */
   public void setSearchString(String searchString) {
      mSearchString = searchString;
   }

    /**
     * Returns the globalroles.
     *
     * @return The globalroles
     */
    public String[] getGlobalRoles() {
        // null when no global role was selected; the action then assigns none.
        return mGlobalRoles;
    }

    /**
     * Sets the globalroles.
     *
     * @param globalRoles The globalroles
     */
    public void setGlobalRoles(String[] globalRoles) {
        mGlobalRoles = globalRoles;
    }

    /**
     *Returns the roles
     *
     * @return The roles
     */
    public String[] getRoles() {
        return mRoles;
    }

    /**
     * Sets the roles.
     *
     * @param roles The roles
     */
    public void setRoles(String[] roles) {
        mRoles = roles;
    }

    /**
     *Returns the inheritedRoles.
     *
     * @return inheritedRoles.
     */
    public String[] getInheritedRoles() {
        return mInheritedRoles;
    }

    /**
     * Sets the inheritedRoles
     *
     * @param inheritedroles - roles inherited from higher level projects.
     */
    public void setInheritedRoles(String[] inheritedroles) {
        mInheritedRoles = inheritedroles;
    }

    /**
     * @return Returns the usernames.
     */
    public String [] getUserNames() {
       // null when no user was selected. The action then adds nobody and shows an empty name list.
       return mUsernames;
    }

    /**
     * @param userNames The usernames to set.
     */
    public void setUserNames(String[] userNames) {
        mUsernames = userNames;
    }

    /**
     * Reset the username and search string to null.
     *
     * @param mapping The mapping used to select this instance
     * @param request The servlet request we are processing
     */
    public void reset(ActionMapping mapping, HttpServletRequest request) {
        // Only the username and search string are cleared. The role arrays, the selected usernames
        // and the show-member choice keep whatever was set before.
        setUsername(null);
        setSearchString(null);
    }

    /**
     * Searching by the full name.
     *
     * @return The full name to search for
     */
   public String getSearchFullName() {
      return mSearchFullName;
   }

   /**
     * @param searchFullName
     */
    public void setSearchFullName(String searchFullName) {
        mSearchFullName = searchFullName;
    }
   /**
    * Searching by the user name
    *
    * @return The user name to search for
    */
   public String getSearchUserName() {
      return mSearchUserName;
   }

   /**
     * @param searchUserName
     */
    public void setSearchUserName(String searchUserName) {
        mSearchUserName = searchUserName;
    }

   public String getShowMember() {
      return mShowMember;
   }

   /**
     * @param showMember
     */
    public void setShowMember(String showMember) {
        mShowMember = showMember;
    }
   /**
    * Searching to find only current member's.
    *
    * @return The current member search value
    */
   public String getSearchCurrentMember() {
     return mSearchCurrentMember;
   }

   /**
     * @param searchCurrentMember
     */
    public void setSearchCurrentMember(String searchCurrentMember) {
        mSearchCurrentMember = searchCurrentMember;
    }
}

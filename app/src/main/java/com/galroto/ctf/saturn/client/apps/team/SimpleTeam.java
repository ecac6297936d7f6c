package com.galroto.ctf.saturn.client.apps.team;

import java.util.List;

/**
 * The Class SimpleTeam.
 */
public class SimpleTeam {
    /** The m text. */
    private String      mText;        // Text that is shown

    /** The m team id. */
    private String      mTeamId;

    /** The m children. */
    private List<SimpleTeam> mChildren;    // Children array

    /** The m family title. */
    private String      mFamilyTitle;

    /**
     * Gets the children.
     * 
     * @return the children
     */
    public List<SimpleTeam> getChildren() {
        // This stays null until it is set. GetTeamHierarchy always sets a non-null list.
        return mChildren;
    }

    /**
     * Sets the children.
     * 
     * @param children
     *            the new children
     */
    public void setChildren(final List<SimpleTeam> children) {
        this.mChildren = children;
    }

    /**
     * Gets the text.
     * 
     * @return the text
     */
    public String getText() {
        return mText;
    }

    /**
     * Sets the text.
     * 
     * @param text
     *            the new text
     */
    public void setText(final String text) {
        this.mText = text;
    }

    /**
     * Gets the folder path.
     * 
     * @return the team id
     */
    public String getFolderPath() {
        // Folder path and team id are one field. Synthetic entries store "team-root", "None" or ""
        // here instead of an id.
        return mTeamId;
    }

    /**
     * Sets the team id.
     * 
     * @param teamId
     *            the new team id
     */
    public void setFolderPath(final String teamId) {
        this.mTeamId = teamId;
    }

    /**
     * Gets the team title.
     * 
     * @return the team title
     */
    public String getFolderTitle() {
        // This shares mText with getText/setText, so setting either title overwrites the other.
        return mText;
    }

    /**
     * Sets the team title
     * 
     * @param teamTitle
     *            the new team title
     */
    public void setFolderTitle(final String teamTitle) {
        this.mText = teamTitle;
    }

    /**
     * Gets the family title.
     * 
     * @return the family title
     */
    public String getFamilyTitle() {
        // GetTeamHierarchy never sets this, so it stays null there.
        return mFamilyTitle;
    }

    /**
     * Sets the family title.
     * 
     * @param familyTitle
     *            the new family title
     */
    public void setFamilyTitle(final String familyTitle) {
        this.mFamilyTitle = familyTitle;
    }
}

/*
 * Holds one user row as a mutable bean. It has a public no-argument constructor, a getter for each
 * field, and a setter for each value the list can fill. It groups the user's identity and contact
 * values, account status and license types, role flags, and the creation, modification and version
 * audit values.
 */
package com.galroto.ctf.dataobject.user;

import java.io.Serializable;
import java.util.Date;

/**
 * One user of a user list page. The list query fills the selected columns through the setters,
 * which it finds by name; the license types are joined with commas.
 */
public class UserData implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String username;
    private String fullName;
    private String email;
    private String companyName;
    private String status;
    /**
     * The license types of the user, comma separated.
     */
    private String licenseType;
    /**
     * These are primitive flags, so an unset flag reads as false and cannot be told apart from one
     * set to false.
     */
    private boolean restrictedUser;
    private boolean superUser;
    private boolean specialUser;
    /**
     * The getters return these Date objects themselves, so a caller that changes one also changes
     * this user.
     */
    private Date dateCreated;
    private Date dateLastModified;
    /**
     * This is a plain int, so a user whose version was never set reads as 0 rather than as
     * missing.
     */
    private int version;

    /**
     * Needed because values arrive only through the setters. Until each setter runs, strings and
     * dates are null, flags are false and version is 0.
     */
    public UserData() {
    }

    public String getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public String getFullName() {
        return fullName;
    }

    public String getEmail() {
        return email;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getStatus() {
        return status;
    }

    public String getLicenseType() {
        return licenseType;
    }

    public boolean isRestrictedUser() {
        return restrictedUser;
    }

    public boolean isSuperUser() {
        return superUser;
    }

    public boolean isSpecialUser() {
        return specialUser;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public Date getDateLastModified() {
        return dateLastModified;
    }

    public int getVersion() {
        return version;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setLicenseType(String licenseType) {
        this.licenseType = licenseType;
    }

    public void setRestrictedUser(boolean restrictedUser) {
        this.restrictedUser = restrictedUser;
    }

    public void setSuperUser(boolean superUser) {
        this.superUser = superUser;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    public void setDateLastModified(Date dateLastModified) {
        this.dateLastModified = dateLastModified;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}

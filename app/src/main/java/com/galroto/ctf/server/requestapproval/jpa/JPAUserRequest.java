/*
 * Holds the fields of one account request as a plain serializable bean. It has no JPA annotations,
 * so nothing here is persisted directly; values are copied in and out through the accessors. Apart
 * from getApplyDate, each accessor only stores or returns its own field.
 */
package com.galroto.ctf.server.requestapproval.jpa;

import com.galroto.ctf.common.server.requestapproval.domain.UserRequest;

import java.io.Serializable;
import java.util.Date;

/**
 * A request for a user account. The request itself is stored as a generic request with named
 * values; this object carries its data under the names of the account fields.
 */
public class JPAUserRequest implements UserRequest, Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String username;
    private String email;
    private String fullName;
    private String companyName;
    private String locale;
    private String timeZone;
    private String password;
    /**
     * Both flags are false until they are set.
     */
    private boolean isSuperUser;
    private boolean isRestrictedUser;
    /**
     * The status is a free string, and nothing in this class checks its value.
     */
    private String requestStatus;
    private Date createdDate;
    private String lastModifiedBy;
    private Date lastModifiedDate;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean getIsSuperUser() {
        return isSuperUser;
    }

    public void setIsSuperUser(boolean isSuperUser) {
        this.isSuperUser = isSuperUser;
    }

    public boolean getIsRestrictedUser() {
        return isRestrictedUser;
    }

    public void setIsRestrictedUser(boolean isRestrictedUser) {
        this.isRestrictedUser = isRestrictedUser;
    }

    public String getRequestStatus() {
        return requestStatus;
    }

    public void setRequestStatus(String requestStatus) {
        this.requestStatus = requestStatus;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    /**
     * getApplyDate reads this field, so setting it also changes the apply date.
     */
    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    /**
     * @return when the request was made, in milliseconds since the epoch, or 0 if unknown
     */
    public long getApplyDate() {
        // Converts the Date to epoch milliseconds, so a Date built from 1500 ms gives 1500. A null
        // createdDate is checked first and gives 0, so getTime is never called on null.
        return createdDate == null ? 0 : createdDate.getTime();
    }

    public String getLastModifiedBy() {
        return lastModifiedBy;
    }

    public void setLastModifiedBy(String lastModifiedBy) {
        this.lastModifiedBy = lastModifiedBy;
    }

    public Date getLastModifiedDate() {
        return lastModifiedDate;
    }

    public void setLastModifiedDate(Date lastModifiedDate) {
        this.lastModifiedDate = lastModifiedDate;
    }
}

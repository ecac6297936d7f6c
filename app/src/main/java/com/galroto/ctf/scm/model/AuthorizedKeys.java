/*
 * JPA entity for table authorized_keys that stores one row of SSH key text for a username, under a
 * generated string id. The named query finds rows by username. It keeps no version, audit or
 * deleted columns, so the CTFObject members for them return fixed values and their setters discard
 * what they are given.
 */
package com.galroto.ctf.scm.model;

import com.galroto.ctf.common.CTFObject;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

/**
 * The SSH public keys a user has registered for SCM access.
 */
@Entity
@Table(name = "authorized_keys")
@NamedQueries({
        // The parameter is compared with the userName field, which maps to column user_id, so
        // callers bind the username and not a user id.
        @NamedQuery(name = "AuthorizedKeys.findByUsername", query = "SELECT ak FROM AuthorizedKeys ak WHERE ak.userName = :userName") })
public class AuthorizedKeys extends CTFObject implements Serializable {
    private static final long serialVersionUID = 1L;

    // The id is generated from authorized_keys_key_seq when the row is first persisted, after the
    // prefix of getPrefix.
    @Id
    @NotNull
    @GenericGenerator(name = "AUTHORIZEDKEYS_SEQ", strategy = "com.galroto.ctf.idgeneration.StringSequenceGenerator", parameters = @Parameter(name = "sequence", value = "authorized_keys_key_seq"))
    @GeneratedValue(generator = "AUTHORIZEDKEYS_SEQ")
    @Column(name = "id")
    private String id;

    // The username of the user the keys belong to.
    @Column(name = "user_id")
    private String userName;

    // The public keys of the user, one per line.
    @Column(name = "authorized_keys")
    private String authorizedKeys;

    // The id stays null until the sequence generator assigns it on first persist.
    @Override
    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUserName() {
        return this.userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getAuthorizedKeys() {
        return this.authorizedKeys;
    }

    public void setAuthorizedKeys(String authorizedKeys) {
        this.authorizedKeys = authorizedKeys;
    }

    // getVersion always returns 0, whatever setVersion was last given, because no version column
    // is mapped.
    @Override
    public int getVersion() {
        return 0;
    }

    @Override
    public void setVersion(int version) {
    }

    // These setters have empty bodies, so modification dates and users passed to them are not
    // kept.
    @Override
    public void setDateLastModified(Date modified) {
    }

    @Override
    public void setLastModifiedBy(String userId) {
    }

    // The audit getters return null and getDeleted returns false for every row, because the table
    // has no columns to read them from.
    @Override
    public Date getDateCreated() {
        return null;
    }

    @Override
    public Date getDateLastModified() {
        return null;
    }

    @Override
    public String getCreatedBy() {
        return null;
    }

    @Override
    public String getLastModifiedBy() {
        return null;
    }

    @Override
    public boolean getDeleted() {
        return false;
    }

    @Override
    public void setDeleted(boolean isDeleted) {
    }

    // The prefix is a constant for every instance and is not stored in a column.
    public String getPrefix() {
        return "akey";
    }
}

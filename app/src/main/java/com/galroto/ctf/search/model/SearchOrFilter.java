/*
 * Maps one saved search or filter to a row of the search_or_filter table, holding only its owner,
 * the folder it sits in, its name and its type. Its criteria live in SearchOrFilterField rows that
 * point back to it through their searchOrFilterId. Three named queries look rows up by equality on
 * these columns.
 */
package com.galroto.ctf.search.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

/**
 * A saved search or filter of a user in a folder. Its criteria are kept as SearchOrFilterField
 * rows.
 */
@Entity
@Table(name = "search_or_filter")
@NamedQueries({
        // The first query matches all four of user, folder, type and name. The second drops the
        // name and sorts by it for listing. The third drops the user, so rows of any user with
        // that folder, type and name come back.
        @NamedQuery(name = "SearchOrFilter.find", query = "SELECT s FROM SearchOrFilter s WHERE s.userId = :userId AND s.folderId = :folderId AND s.type = :type AND s.name = :name"),
        @NamedQuery(name = "SearchOrFilter.findByUserFolderAndType", query = "SELECT s FROM SearchOrFilter s WHERE s.userId = :userId AND s.folderId = :folderId AND s.type = :type ORDER BY s.name"),
        @NamedQuery(name = "SearchOrFilter.findByFolderTypeAndName", query = "SELECT s FROM SearchOrFilter s WHERE s.folderId = :folderId AND s.type = :type AND s.name = :name") })
public class SearchOrFilter implements Serializable {
    private static final long serialVersionUID = 1L;

    // The id is assigned by the creator before persisting.
    @Id
    @NotNull
    @Column(name = "id")
    private String id;

    @Column(name = "user_id")
    private String userId;

    @Column(name = "folder_id")
    private String folderId;

    @Column(name = "name")
    private String name;

    // "search" or "filter" for private ones, "public_search" for searches shared in the folder.
    @Column(name = "type")
    private String type;

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUserId() {
        return this.userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getFolderId() {
        return this.folderId;
    }

    public void setFolderId(String folderId) {
        this.folderId = folderId;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return this.type;
    }

    // The type is not checked here; any string is stored, and the named queries match it exactly.
    public void setType(String type) {
        this.type = type;
    }
}

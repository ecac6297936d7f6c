/*
 * Maps one criterion of a saved search or filter to a row of the search_or_filter_field table,
 * tied to its parent only by the searchOrFilterId string that holds a SearchOrFilter id. The value
 * sits in one of three nullable columns chosen by its kind, and nothing in the class keeps more
 * than one from being set. The single named query loads every criterion of one parent.
 */
package com.galroto.ctf.search.model;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.validation.constraints.NotNull;

/**
 * One criterion of a saved search or filter: a field name and its string, date or boolean value.
 */
@Entity
@Table(name = "search_or_filter_field")
@NamedQueries({
        // There is no ORDER BY, so rows come back in database order; an id with no rows gives an
        // empty result.
        @NamedQuery(name = "SearchOrFilterField.findAllBySearchOrFilterId", query = "SELECT f FROM SearchOrFilterField f WHERE f.searchOrFilterId = :searchOrFilterId") })
public class SearchOrFilterField implements Serializable {
    private static final long serialVersionUID = 1L;

    // The id is assigned by the creator before persisting.
    @Id
    @NotNull
    @Column(name = "id")
    private String id;

    // This is a plain column rather than a mapped relation, so JPA neither checks it against
    // SearchOrFilter nor cascades to it.
    @Column(name = "search_or_filter_id")
    private String searchOrFilterId;

    @Column(name = "name")
    private String name;

    @Column(name = "string_value")
    private String stringValue;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "date_value")
    private Date dateValue;

    // The Boolean wrapper lets the column hold null when the criterion's value is a string or a
    // date.
    @Column(name = "boolean_value")
    private Boolean booleanValue;

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSearchOrFilterId() {
        return this.searchOrFilterId;
    }

    public void setSearchOrFilterId(String searchOrFilterId) {
        this.searchOrFilterId = searchOrFilterId;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStringValue() {
        return this.stringValue;
    }

    public void setStringValue(String stringValue) {
        this.stringValue = stringValue;
    }

    public Date getDateValue() {
        return this.dateValue;
    }

    public void setDateValue(Date dateValue) {
        this.dateValue = dateValue;
    }

    public Boolean getBooleanValue() {
        return this.booleanValue;
    }

    public void setBooleanValue(Boolean booleanValue) {
        this.booleanValue = booleanValue;
    }
}

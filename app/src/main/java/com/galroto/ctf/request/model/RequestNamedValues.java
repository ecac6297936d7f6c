/*
 * JPA entity for one name and value string pair of a request, stored in request_named_value. It
 * points to its Request only through the requestKeyId string, with no mapped relationship, so it
 * gains no JPA cascade from the Request. Its id is set by whoever creates the row.
 */
package com.galroto.ctf.request.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

/**
 * One named value of the data of a request.
 */
@Entity
@Table(name = "request_named_value")
@NamedQueries({
        // Returns every value whose requestKeyId equals the bound id, in no set order, because the
        // query has no ORDER BY.
        @NamedQuery(name = "RequestNamedValues.findByRequest", query = "SELECT v FROM RequestNamedValues v WHERE v.requestKeyId = :requestKeyId") })
public class RequestNamedValues implements Serializable {
    private static final long serialVersionUID = 1L;

    // The id is assigned by the creator before persisting.
    @Id
    @NotNull
    @Column(name = "id")
    private String id;

    // The id of the request the value belongs to.
    @Column(name = "request_key_id")
    private String requestKeyId;

    @Column(name = "name")
    private String name;

    // Holds any value as a String, so the code that reads a request's data must convert typed
    // values itself.
    @Column(name = "value")
    private String value;

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getRequestKeyId() {
        return this.requestKeyId;
    }

    public void setRequestKeyId(String requestKeyId) {
        this.requestKeyId = requestKeyId;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return this.value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}

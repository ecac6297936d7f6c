/*
 * Maps the tool_mapping table to a JPA entity that pairs a mapping id with a tool id. Five named
 * queries read by id, by tool id, by either, or by a list of tool ids, and delete by id, and a
 * repository runs them by name. The audit and version members required by CTFObject return
 * constants and drop what is set.
 */
package com.galroto.ctf.pluggable.model;

import com.galroto.ctf.common.CTFObject;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

/**
 * Meta model entity, that maps the component Id and the tool id.
 *
 */
@Entity
@Table(name = "tool_mapping")
@NamedQueries({
        // findByIdOrToolId can return two different rows when :id and :tool_id each match a
        // separate entry; deleteById is a bulk JPQL DELETE, which bypasses the persistence context
        // and entity callbacks, so managed copies of a deleted row stay in memory.
        @NamedQuery(name = "ToolMapping.findById",
                query = "SELECT t FROM ToolMapping t where t.id = :id"),
        @NamedQuery(name = "ToolMapping.findByToolId",
                query = "SELECT t FROM ToolMapping t where t.toolId = :tool_id"),
        @NamedQuery(name = "ToolMapping.findByIdOrToolId",
                query = "SELECT t FROM ToolMapping t where t.id = :id or t.toolId = :tool_id"),
        @NamedQuery(name = "ToolMapping.findByToolIds",
                query = "SELECT t FROM ToolMapping t where t.toolId in :toolIds"),
        @NamedQuery(name = "ToolMapping.deleteById",
                query = "DELETE FROM ToolMapping t where t.id = :id")
})
public class ToolMapping extends CTFObject implements Serializable {

    private static final long serialVersionUID = 7452618961914914100L;

    @Id
    private String id;

    // No nullable setting is given, so tool_id may be null, and such a row never matches the
    // :tool_id equality queries.
    @Column(name = "tool_id")
    private String toolId;

    @Override
    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getToolId() {
        return this.toolId;
    }

    public void setToolId(String toolId) {
        this.toolId = toolId;
    }

    @Override
    public int getVersion() {
        return 0;
    }

    @Override
    public void setVersion(int version) {

    }

    @Override
    public void setDateLastModified(Date dateLastModified) {

    }

    @Override
    public void setLastModifiedBy(String lastModifiedBy) {

    }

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

    /**
     * This is a method not applicable to the current object.
     */
    public String getPrefix() {
        return null;
    }
}

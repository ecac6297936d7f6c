/*
 * Maps each auto_assign row, which links a Tracker to a field name, a value id and a user id, and
 * declares the JPQL queries that look those rows up. Callers can fetch rows by field name, by user
 * id, by the tracker, field and value triple, or by user within a project given by its path. The
 * project query reaches the project through the Folder whose id equals the Tracker's id.
 */
package com.galroto.ctf.tracker.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

@Entity
@Table(name = "auto_assign")

@NamedQueries({
                  // Named query names are global within the persistence unit, so the AutoAssign.
                  // prefix keeps them apart from Tracker's. The names after each colon are the
                  // parameters callers must bind. findByFieldAndValueId compares the tracker
                  // entity itself, so the caller binds a Tracker object rather than its id.
                  @NamedQuery(name = "AutoAssign.findByAutoAssignField",
                              query =
                                  "SELECT a "
                                          + "FROM AutoAssign a "
                                          + "WHERE a.autoAssignField = :autoAssignField"),
                  @NamedQuery(name = "AutoAssign.findByUser",
                              query =
                                  "SELECT a "
                                          + "FROM AutoAssign a "
                                          + "WHERE a.autoAssignUserId = :autoAssignUserId"),
                  @NamedQuery(name = "AutoAssign.findByFieldAndValueId", query =
                              "SELECT a " +
                                      "FROM AutoAssign a " +
                                      " WHERE a.tracker = :tracker AND a.autoAssignField = :autoAssignField AND a.valueId = :valueId"),
                  @NamedQuery(name = "AutoAssign.findByProjectAndUser",
                              query =
                                  "SELECT a "
                                          + "FROM Project p, Folder f, Tracker t, AutoAssign a "
                                          + "WHERE p.path = :projectPath "
                                          + "AND f.project.id = p.id "
                                          + "AND t.id = f.id "
                                          + "AND a.tracker.id = t.id "
                                          + "AND a.autoAssignUserId = :userId")
})
public class AutoAssign implements Serializable {
    private static final long serialVersionUID = 1L;

    // String key with no generator declared, so the caller must set it before persist.
    @Id
    @NotNull
    @Column(name = "id")
    private String id;

    @Column(name = "auto_assign_field")
    private String autoAssignField;

    @Column(name = "value_id")
    private String valueId;

    @Column(name = "auto_assign_user_id")
    private String autoAssignUserId;

    // Owning side of the link, stored in tracker_id and referencing tracker.id;
    // findByProjectAndUser walks it as a.tracker.id to join Tracker and then Folder.
    @ManyToOne
    @JoinColumn(name = "tracker_id", referencedColumnName = "id")
    private Tracker tracker;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAutoAssignField() {
        return autoAssignField;
    }

    public void setAutoAssignField(String autoAssignField) {
        this.autoAssignField = autoAssignField;
    }

    public String getValueId() {
        return valueId;
    }

    public void setValueId(String valueId) {
        this.valueId = valueId;
    }

    public String getAutoAssignUserId() {
        return autoAssignUserId;
    }

    public void setAutoAssignUserId(String autoAssignUserId) {
        this.autoAssignUserId = autoAssignUserId;
    }

    public Tracker getTracker() {
        return tracker;
    }

    public void setTracker(Tracker tracker) {
        this.tracker = tracker;
    }

}

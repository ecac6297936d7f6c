/*
 * Maps one row of report_category to a JPA entity that implements ReportCategory, with property
 * access through the annotated getters. The integer key comes from its own sequence, and setting
 * the key leaves the string id untouched. The table's unique constraint rejects a second row with
 * the same id.
 */
package com.galroto.ctf.server.report.jpa;

import com.galroto.ctf.common.server.report.domain.ReportCategory;
import com.galroto.ctf.server.user.jpa.JPAObject;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Cacheable;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;

/**
 * Domain object for REPORT_CATEGORY table.
 */
@NamedQueries({
    // findAllReportCategory returns every category sorted by title, with no deletion filter.
    // findReportCategoryById matches the string id, and the unique constraint lets at most one row
    // match it.
    @NamedQuery(name = "findAllReportCategory",
            query = "select o FROM JPAReportCategory o order by o.title"),
    @NamedQuery(name = "findReportCategoryById",
            query = "select o from JPAReportCategory o where o.id = :id")
})
@Entity
@Cacheable
@Table(name = "report_category",
        uniqueConstraints = @UniqueConstraint(columnNames = { "id" }))
public class JPAReportCategory extends JPAObject implements ReportCategory, Serializable {
    private static final long serialVersionUID = 1L;

    private int surrogateId;
    private String id;
    private String title;
    private String description;

    /*
     * (non-Javadoc)
     *
     * @see com.galroto.ctf.server.user.jpa.JPAObject#getJPAId()
     */
    @Transient
    @Override
    public String getJPAId() {
        // Returns the key as decimal text, which is "0" until the sequence assigns a key.
        return Integer.toString(this.surrogateId);
    }

    // Ids are reserved one per sequence fetch. The string id is chosen by the creator of the
    // category.
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "report_category_seq_gen")
    @SequenceGenerator(name = "report_category_seq_gen", sequenceName = "report_category_key_seq", allocationSize = 1)
    @Column(name = "surrogate_id")
    public int getSurrogateId() {
        return surrogateId;
    }

    public void setSurrogateId(int surrogateId) {
        // Unlike the report and tag entities, this setter derives nothing from the key, so the
        // string id has to be set on its own.
        this.surrogateId = surrogateId;
    }

    @Basic
    @Column(name = "id")
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Basic
    @Column(name = "title")
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Basic
    @Column(name = "description")
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}

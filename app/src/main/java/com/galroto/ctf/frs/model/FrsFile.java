package com.galroto.ctf.frs.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

/**
 * The file release data of a file item of a release.
 */
@Entity
@Table(name = "frs_file")
public class FrsFile implements Serializable {
    private static final long serialVersionUID = 1L;

    // The id is the id of the item this row extends.
    @Id
    @NotNull
    @Column(name = "id")
    private String id;

    @Column(name = "description")
    private String description;

    // The id of the stored file holding the content.
    @Column(name = "content_id")
    private String contentId;

    @Column(name = "status")
    private String status;

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getContentId() {
        return this.contentId;
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    public String getStatus() {
        return this.status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}

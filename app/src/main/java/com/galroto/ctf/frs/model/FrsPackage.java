package com.galroto.ctf.frs.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

/**
 * The file release data of a package folder.
 */
@Entity
@Table(name = "frs_package")
public class FrsPackage implements Serializable {
    private static final long serialVersionUID = 1L;

    // The id is the id of the package folder this row extends.
    @Id
    @NotNull
    @Column(name = "id")
    private String id;

    @Column(name = "status")
    private String status;

    @Column(name = "is_published")
    private boolean isPublished;

    // How many times files of the package were downloaded.
    @Column(name = "downloaded")
    private int downloaded;

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getStatus() {
        return this.status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isPublished() {
        return this.isPublished;
    }

    public void setPublished(boolean isPublished) {
        this.isPublished = isPublished;
    }

    public int getDownloaded() {
        return this.downloaded;
    }

    public void setDownloaded(int downloaded) {
        this.downloaded = downloaded;
    }
}

package com.galroto.ctf.frs.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

/**
 * The file release data of a release folder.
 */
@Entity
@Table(name = "frs_release")
public class FrsRelease implements Serializable {
    private static final long serialVersionUID = 1L;

    // The id is the id of the release folder this row extends.
    @Id
    @NotNull
    @Column(name = "id")
    private String id;

    @Column(name = "status")
    private String status;

    // The id of the field value of the maturity.
    @Column(name = "maturity_fv")
    private String maturityFv;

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

    public String getMaturityFv() {
        return this.maturityFv;
    }

    public void setMaturityFv(String maturityFv) {
        this.maturityFv = maturityFv;
    }

    public int getDownloaded() {
        return this.downloaded;
    }

    public void setDownloaded(int downloaded) {
        this.downloaded = downloaded;
    }
}

package com.galroto.ctf.pluggable.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

/**
 * The title of an object of an integrated application that was accessed recently.
 */
@Entity
@Table(name = "ia_recent_access_object")
public class IARecentAccessObj implements Serializable {
    private static final long serialVersionUID = 1L;

    // The id is the id of the recent access entry it describes.
    @Id
    @NotNull
    @Column(name = "id")
    private String id;

    // At most 255 characters; longer titles are cut by the creator.
    @Column(name = "title")
    private String title;

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}

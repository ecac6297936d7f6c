package com.galroto.ctf.domain;

import javax.persistence.Transient;

/**
 * Base of the entities that extend a folder. The path, name, title and description belong to
 * the folder itself; here they are only carried in memory, e.g. from the creator of the entity to
 * the creation of its folder, and are not stored with the entity.
 */
public abstract class FolderBase extends Base {

    // The path of the folder the entity is created in.
    @Transient
    private String folderPath;

    @Transient
    private String name;

    @Transient
    private String title;

    @Transient
    private String description;

    public String getFolderPath() {
        return this.folderPath;
    }

    public void setFolderPath(String folderPath) {
        this.folderPath = folderPath;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}

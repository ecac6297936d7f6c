package com.galroto.ctf.domain;

import javax.persistence.Transient;

/**
 * Base of the entities that extend an item. The name and title belong to the item itself; here
 * they are only carried in memory, e.g. from the creator of the entity to the creation of its
 * item, and are not stored with the entity.
 */
public abstract class ItemBase extends Base {

    @Transient
    private String name;

    @Transient
    private String title;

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
}

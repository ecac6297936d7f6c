/*
 * Static JPA metamodel for Folder, which the persistence provider populates so Criteria queries
 * can refer to Folder's fields with checked types; each name must match a Folder field.
 */
package com.galroto.ctf.core.model;

import java.util.Date;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * JPA type metamodel base class for {@link com.galroto.ctf.core.model.Folder}
 */
@StaticMetamodel(Folder.class)
public abstract class Folder_ {

    public static volatile SingularAttribute<Folder, String> containedTypeInternal;
    public static volatile SingularAttribute<Folder, String> lastModifiedBy;
    public static volatile SingularAttribute<Folder, String> description;
    /**
     * Entity-typed, so queries can join from a folder to its Project; Item's path query makes the
     * same match in JPQL through f.project.id.
     */
    public static volatile SingularAttribute<Folder, Project> project;
    public static volatile SingularAttribute<Folder, String> title;
    public static volatile SingularAttribute<Folder, Integer> version;
    public static volatile SingularAttribute<Folder, String> path;
    /**
     * Typed Folder to Folder, so a Criteria path can chain get(parentFolder) to reach a folder's
     * parent, then that folder's parent in turn.
     */
    public static volatile SingularAttribute<Folder, Folder> parentFolder;
    public static volatile SingularAttribute<Folder, Date> dateCreated;
    public static volatile SingularAttribute<Folder, Date> dateLastModified;
    public static volatile SingularAttribute<Folder, Boolean> deleted;
    public static volatile SingularAttribute<Folder, String> createdBy;
    public static volatile SingularAttribute<Folder, String> id;
    public static volatile SingularAttribute<Folder, String> folderTypeInternal;
    public static volatile SingularAttribute<Folder, Integer> displayPosition;
}

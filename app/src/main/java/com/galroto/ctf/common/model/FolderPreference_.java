/*
 * JPA static metamodel for FolderPreference, giving criteria queries typed handles on its eight
 * mapped attributes; the transient userName field has no entry.
 */
package com.galroto.ctf.common.model;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(FolderPreference.class)
public abstract class FolderPreference_ {

  public static volatile SingularAttribute<FolderPreference, String> visibleColumns;
  public static volatile SingularAttribute<FolderPreference, String> sortOrders;
  public static volatile SingularAttribute<FolderPreference, String> sortColumns;
  public static volatile SingularAttribute<FolderPreference, String> name;
  public static volatile SingularAttribute<FolderPreference, String> id;
  /**
   * Typed with the Boolean wrapper because metamodel attributes take reference types, while the
   * entity field is a primitive boolean.
   */
  public static volatile SingularAttribute<FolderPreference, Boolean> defaultPreference;
  public static volatile SingularAttribute<FolderPreference, String> userId;
  public static volatile SingularAttribute<FolderPreference, String> folderId;
}

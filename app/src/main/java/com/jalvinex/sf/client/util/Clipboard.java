package com.jalvinex.sf.client.util;

import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.ObjectType;

import java.io.Serializable;

/**
 * Object Type representation of clipboard objects
 * 
 */
public class Clipboard implements Serializable {
  private static final long           serialVersionUID          = 7815493461734256540L;

  /** Clipboard operation for cutting it. */
  public static final int             OPERATION_CUT             = 0;

  /** Clipboard operation for copying it. */
  public static final int             OPERATION_COPY            = 1;

  /** Object type of this clipboard objects. */
  private ObjectType                  mObjectType;

  /** Clipboard operations for this object type. */
  private ClipboardOperations         mClipboardOperations;

  /**
   * Objects the cut or copy applies to. The array is stored as passed, not copied.
   */
  private ObjectKey[]                 mClipboardObjects;

  /**
   * Expected to be OPERATION_CUT (0) or OPERATION_COPY (1). The constructor does not check this.
   */
  private int                         mOperationType;

  /** Used to check permissions on a different object. */
  private ObjectKey[]                 mClipboardPermissionObjects;

  public Clipboard(ObjectType objectType, ClipboardOperations operations,
      ObjectKey[] clipboardObjects, ObjectKey[] clipboardPermissionObjects, int operationType) {
    mObjectType = objectType;
    mClipboardOperations = operations;
    mClipboardObjects = clipboardObjects;

    // If the permission clipboard objects are null assign the clipboard objects
    if (clipboardPermissionObjects == null) {
      mClipboardPermissionObjects = clipboardObjects;
    } else {
      mClipboardPermissionObjects = clipboardPermissionObjects;
    }

    mOperationType = operationType;
  }

  public ObjectType getObjectType() {
    return mObjectType;
  }

  public ObjectKey[] getClipboardPermissionObjects() {
    return mClipboardPermissionObjects;
  }

  public ObjectKey[] getClipboardObjects() {
    return mClipboardObjects;
  }

  public int getOperationType() {
    return mOperationType;
  }

  public ClipboardOperations getOperations() {
    return mClipboardOperations;
  }
}

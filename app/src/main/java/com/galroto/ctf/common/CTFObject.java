/*
 * Abstract base for persistent objects: alongside Prefixable it requires an id getter, version,
 * creation and last-modified audit accessors and a deleted flag, all left to subclasses to
 * implement.
 */
package com.galroto.ctf.common;

import com.galroto.ctf.idgeneration.Prefixable;

import java.util.Date;

public abstract class CTFObject implements Prefixable {

  public abstract String getId();
  public abstract int getVersion();
  public abstract void setVersion(int version);
  public abstract void setDateLastModified(Date lastModified);
  public abstract void setLastModifiedBy(String userId);
  public abstract Date getDateCreated();
  public abstract Date getDateLastModified();
  public abstract String getCreatedBy();
  public abstract String getLastModifiedBy();
  public abstract boolean getDeleted();
  public abstract void setDeleted(boolean isDeleted);

}

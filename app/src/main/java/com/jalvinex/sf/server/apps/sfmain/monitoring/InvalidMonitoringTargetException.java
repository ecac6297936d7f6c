/*
 * Application exception raised for a monitoring target whose object type is not a folder or an
 * item.
 */
package com.jalvinex.sf.server.apps.sfmain.monitoring;

import com.galroto.ctf.base.SfApplicationException;
import com.jalvinex.sf.server.types.ObjectType;

public class InvalidMonitoringTargetException extends SfApplicationException {

  private static final long serialVersionUID = 5351700306276899560L;

  public InvalidMonitoringTargetException(ObjectType objectType){
    // A null type is reported as "Unknown" instead of causing a NullPointerException.
    super("Tried to monitor an object that was not a folder or an item: "+ ((objectType == null) ? "Unknown" : objectType.getTypeString()));
  }
}

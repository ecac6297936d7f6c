/*
 * Runs the same return-URL checks as NoAuthorizationAction, but raises NoSuchObjectException
 * instead of a permission error.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;

/**
 * Override NoAuthorizationAction to throw a more appropriate exception
 *
 */
public class NoSuchObjectAction
    extends NoAuthorizationAction {

  protected void throwExceptionError()
      throws SfApplicationException {
    throw new NoSuchObjectException("No Such Object on ui");
  }
}

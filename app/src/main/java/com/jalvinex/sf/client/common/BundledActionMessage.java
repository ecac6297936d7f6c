/*
 * Struts ActionMessage that also carries a resource bundle name next to its key and replacement
 * arguments.
 */
package com.jalvinex.sf.client.common;

import org.apache.struts.action.ActionMessage;

/**
 * @see ActionMessage
 */
public class BundledActionMessage extends ActionMessage
{
  private static final long serialVersionUID = -7482437850897046500L;
  /**
   * Stays null when only the key is given; otherwise set by the constructors or setBundle.
   */
  private String mBundle;

  public BundledActionMessage(String key)
  {
    super(key);
  }

  public BundledActionMessage(String key, String bundle)
  {
    super(key);
    setBundle(bundle);
  }

  public BundledActionMessage(String key, String bundle, Object arg0)
  {
    super(key, arg0);
    setBundle(bundle);
  }

  public BundledActionMessage(String key, String bundle, Object[] args)
  {
    super(key, args);
    setBundle(bundle);
  }

  public String getBundle()
  {
    return mBundle;
  }

  public void setBundle(String bundle)
  {
    mBundle = bundle;
  }
}

package com.galroto.ctf.saturn.client.apps.taskboard;

import java.util.Map;

/**
 * Response for taskboard creation command
 */
public class CreateTaskboardPreferenceResponse
{

  /** The response type */
  private CreateTaskboardPreferenceResponseType mResponseType;

  /** The extra information used when any error happened */
  private Map<String, Object> mExtraInformation;


  /**
   * On a normal return from CreateTaskboardPreference this is always set.
   */
  public CreateTaskboardPreferenceResponseType getResponseType()
  {
    return mResponseType;
  }

  public void setResponseType(CreateTaskboardPreferenceResponseType responseType)
  {
    mResponseType = responseType;
  }

  public Map<String, Object> getExtraInformation()
  {
    return mExtraInformation;
  }

  /**
   * CreateTaskboardPreference never sets this, so it stays null unless another caller sets it.
   */
  public void setExtraInformation(Map<String, Object> extraInformation)
  {
    mExtraInformation = extraInformation;
  }
}

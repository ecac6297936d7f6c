/*
 * Holds the project identifier of a membership request, read from JSON by a custom deserializer
 * that expects a bare string.
 */
package com.galroto.ctf.saturn.client.apps.project;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(using = RequestMembershipRequestDeserializer.class)
public class RequestMembershipRequest
{
   private String mProject;

   public String getProject()
   {
      return mProject;
   }

   public void setProject(final String project)
   {
      mProject = project;
   }
}

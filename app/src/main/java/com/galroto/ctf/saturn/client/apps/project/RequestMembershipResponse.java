/*
 * Result of a membership request: whether the user already belongs, or else the path string to
 * join.
 */
package com.galroto.ctf.saturn.client.apps.project;

public class RequestMembershipResponse
{
   boolean mAlreadyMember;

   /**
    * Null when the user is already a member or when the lookup failed.
    */
   String  mJoinPath;

   public boolean getAlreadyMember()
   {
      return mAlreadyMember;
   }

   public void setAlreadyMember(final boolean alreadyMember)
   {
      mAlreadyMember = alreadyMember;
   }

   public String getJoinPath()
   {
      return mJoinPath;
   }

   public void setJoinPath(final String joinPath)
   {
      mJoinPath = joinPath;
   }
}

/*
 * Handles a request to join a project. After a permission check, it tells the client either that
 * the user already belongs to the project or the path of the project to join. execute compares the
 * requested project key with each of the user's projects, and only when none match does it fetch
 * the project's path from the core service.
 */
package com.galroto.ctf.saturn.client.apps.project;

import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.jalvinex.sf.server.services.core.ProjectList;
import com.jalvinex.sf.server.services.core.ProjectRow;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class RequestMembership implements Command<RequestMembershipRequest, RequestMembershipResponse>
{
   @Override
   public Class<RequestMembershipRequest> getInputClass()
   {
      return RequestMembershipRequest.class;
   }

   @Override
   public RequestMembershipResponse execute(final UserSessionKey sessionKey, final UserDO currentUserData,
                                            final RequestMembershipRequest input, final Session session)
   {
      // When the permission check fails, null is returned instead of a response, before the input
      // is read.
      if (!mRequestMembership.get(sessionKey, currentUserData, null))
      {
         return null;
      }

      final RequestMembershipResponse result = new RequestMembershipResponse();

      final ProjectKey projectId = new ProjectKey(input.getProject());

      try
      {
         final ProjectList<ProjectRow> myProjects =
               coreService.getUserProjects(currentUserData.getUsername(), false, false, sessionKey);

         // Scans every project the user has, with no cap, and stops at the first match.
         for (final ProjectRow projectRow : myProjects)
         {
            if (projectRow.getId().equals(projectId))
            {
               result.setAlreadyMember(true);
               return result;
            }
         }

         final ProjectPath path = coreService.getProjectPath(projectId, sessionKey);
         result.setJoinPath(path.getPathString());

         return result;
      }
      catch (final InvalidUsernameException iue)
      {
         // An unknown user or project yields an empty response: not a member and no join path.
         return result;
      }
      catch (final NoSuchObjectException nsoe)
      {
         return result;
      }
   }

   @Inject
   private CoreService coreService;

   /**
    * Fully qualified because it shares this class's simple name.
    */
   @Inject
   private com.galroto.ctf.saturn.client.apps.permission.project.RequestMembership mRequestMembership;
}

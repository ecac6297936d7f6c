/*
 * Builds the detail view of one replica of a repository: it loads the repository at the current
 * folder path, the replica server named by the "replicaId" parameter, and that replica's status
 * for this repository, stores them as request attributes and forwards to "view". The repository
 * data and the permission map are put on the request before any replica lookup. Any
 * NoSuchObjectException from the lookups is rethrown as an SfSystemException.
 */
package com.jalvinex.sf.client.apps.scm;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.scm.service.ScmService;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.scm.ReplicaServerDO;
import com.jalvinex.sf.server.services.scm.RepositoryDO;
import com.jalvinex.sf.server.services.scm.RepositoryReplicaServerList;
import com.jalvinex.sf.server.services.scm.RepositoryReplicaServerRow;
import com.jalvinex.sf.server.services.scm.RepositoryWithReplicasDO;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ReplicaServerKey;
import com.jalvinex.sf.server.types.RepositoryKey;
import com.jalvinex.sf.server.types.RepositoryType;
import com.jalvinex.sf.server.types.ScmApplication;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ViewRepositoryReplicaAction extends AbstractAction
{

   /**
    * Request attribute key for the repository data; the same object is also stored under
    * "repositoryData" further down.
    */
   public static final String REPOSITORY_DATA  = "repoReplicaData";

   public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm,
         HttpServletRequest request, HttpServletResponse response) throws RBACPermissionDeniedException
   {
      final ScmService scm = ServiceUtil.getScmService();
      UserSessionKey sessionKey = getSessionKey();
      String replicaId = request.getParameter("replicaId");
      final RepositoryDO repositoryData = scm.getRepositoryData(getFolderPath(), new UserSessionKey[] { sessionKey });
      request.setAttribute(REPOSITORY_DATA, repositoryData);
      AccessControl.populatePermissionMapGeneral(request, RepositoryType.CATEGORY_VIEW.VIEW);
      try
      {
         ReplicaServerKey replicaKey = new ReplicaServerKey(replicaId);
         ReplicaServerDO replicaData = scm.getReplicaServer(replicaKey, new UserSessionKey[] { sessionKey });
         Collection<RepositoryKey> repoKeys = new ArrayList<RepositoryKey>();
         // Only this one repository key is requested, so the returned map is read below as holding
         // a single list.
         repoKeys.add((RepositoryKey) repositoryData.getId());
         RepositoryWithReplicasDO repoReplicaDO = scm.getRepositoryReplicaMap(repoKeys, new UserSessionKey[] { sessionKey });
         Map<RepositoryKey, RepositoryReplicaServerList> repoReplicaMap = repoReplicaDO.getRepoReplicaMap();

         // Takes the first list of the map and its first row as a default status source, so the
         // map needs at least one list and that list at least one row.
         RepositoryReplicaServerList list = repoReplicaMap.values().iterator().next();
         RepositoryReplicaServerRow replicaRepo = (RepositoryReplicaServerRow) list.iterator().next();
         // Replaces the default with the row whose id equals the requested replica key; if several
         // rows match, the last one wins, and if none match, the first row's status is shown.
         for (Object row : list)
         {
            if (replicaKey.equals(((RepositoryReplicaServerRow) row).getId()))
            {
               replicaRepo = (RepositoryReplicaServerRow) row;
            }
         }

         // The return link points at the SCM application folder of the current project.
         FolderPath returnToPath = ScmApplication.getApplicationFolder(getProjectPath());
         request.setAttribute("returnToPath", returnToPath);
         request.setAttribute("repositoryData", repositoryData);
         request.setAttribute("replicaData", replicaData);
         request.setAttribute("projectPath", getProjectPath());
         request.setAttribute("folderPath", getFolderPath());
         request.setAttribute("repoReplicaStatus", replicaRepo.getStatus());
         request.setAttribute("replicaId", replicaId);
         request.setAttribute("basePath", "/sf/scm/do/viewRepositoryReplica");
      }
      catch (NoSuchObjectException e)
      {
         // A missing replica or repository is not shown as a page message but ends the request as
         // a system error.
         throw new SfSystemException(e);
      }
      return actionMapping.findForward("view");
   }

   /**
    * Always true, so this action reports itself as history-enabled.
    */
   protected boolean isHistoryEnabledAction()
   {
      return true;
   }
}

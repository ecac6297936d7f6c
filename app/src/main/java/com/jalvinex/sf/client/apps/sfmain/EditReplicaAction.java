/*
 * Displays and edits one replica server: after a site-wide SCM view check it loads the replica and
 * its master system, picks a replica strategy for the master, and exposes both records and their
 * settings as request attributes. A "Save" or "Delete" submit needs the SCM edit permission,
 * writes or deletes the replica, and forwards to "success". Any other request, including a submit
 * with another value, copies id, name and description into the form and forwards to "edit".
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.scm.service.ScmService;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.server.apps.scm.CouldNotCreateReplicaCommandException;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.integration.ExternalSystemDO;
import com.jalvinex.sf.server.services.integration.ScmSystemDO;
import com.jalvinex.sf.server.services.scm.ReplicaServerDO;
import com.jalvinex.sf.server.services.scm.replication.ReplicaStrategy;
import com.jalvinex.sf.server.services.scm.replication.ReplicaStrategyFactory;
import com.jalvinex.sf.server.types.ExternalSystemKey;
import com.jalvinex.sf.server.types.IntegrationType;
import com.jalvinex.sf.server.types.ReplicaServerKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Action for editing replicas
 *
 */
public class EditReplicaAction extends AbstractAction {

    private static Logger smLogger = Logger.getLogger(EditReplicaAction.class);

    /**
     * Processes the action.
     *
     * @param actionMapping       The action mapping.
     * @param actionForm          The submitted form.
     * @param httpServletRequest  The request.
     * @param httpServletResponse The response.
     * @return The next forward.
     * @throws NoSuchObjectException if the object doesn't exist or is deleted.
     * @throws CouldNotCreateReplicaCommandException
     * @throws RBACPermissionDeniedException
     */
    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm,
                                          HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse)
            throws NoSuchObjectException, CouldNotCreateReplicaCommandException, RBACPermissionDeniedException {
        // Checked before any lookup, so every path, including viewing, needs the site-wide SCM
        // view permission.
        AccessControl.checkSiteWideGeneralPermission(httpServletRequest, IntegrationType.CATEGORY_VIEW.VIEW_SCM);
        ScmService scm = ServiceUtil.getScmService();
        UserSessionKey userSessionKey = getSessionKey();
        ReplicaServerForm form = (ReplicaServerForm) actionForm;
        ActionErrors errors = new ActionErrors();

        // Data about the replica
        ReplicaServerKey replicaId = new ReplicaServerKey(form.getReplicaId());
        // The replica id always comes from the submitted form, so both the display and the submit
        // requests must carry it.
        ReplicaServerDO replicaData = scm.getReplicaServer(replicaId, new UserSessionKey[]{userSessionKey});

        // Data about the replica's master server
        ExternalSystemKey masterId = replicaData.getMasterSystemId();
        ExternalSystemDO masterData = ServiceUtil.getIntegrationService()
                .getExternalSystemData(masterId, new UserSessionKey[]{userSessionKey});
        
        // Repository strategy for this replicated repository (i.e. git, svn, cvs, etc)
        ReplicaStrategy strategy;
        // An SCM system record selects the strategy from the record itself; any other external
        // system selects it by adapter name.
        if (masterData instanceof ScmSystemDO) {
            strategy = ReplicaStrategyFactory.getInstance().get((ScmSystemDO) masterData);
        } else {
            strategy = ReplicaStrategyFactory.getInstance().get(masterData.getAdapterName());
        }

        // Pass replica and repository strategy info onto the JSP page
        httpServletRequest.setAttribute("replicaData", replicaData);
        httpServletRequest.setAttribute("masterData", masterData);
        httpServletRequest.setAttribute("replicaId", replicaData.getId().getGuid());
        httpServletRequest.setAttribute("replicaName", replicaData.getName());
        httpServletRequest.setAttribute("replicaDescription", replicaData.getDescription());
        httpServletRequest.setAttribute("commandPollPeriod", replicaData.getCommandPollPeriod());
        httpServletRequest.setAttribute("commandConcurrencyLong", replicaData.getCommandConcurrencyLong());
        httpServletRequest.setAttribute("commandConcurrencyShort", replicaData.getCommandConcurrencyShort());
        httpServletRequest.setAttribute("strategy", strategy);

        // Links to command errors are not supported for Git masters
        boolean linkToCmdErrorSupported = !("Git".equals(masterData.getAdapterName()));
        // The match against "Git" is exact and case-sensitive, so every other adapter name, and a
        // null one, leaves the link enabled.
        httpServletRequest.setAttribute("linkToCmdErrorSupported", linkToCmdErrorSupported);

        String basePath = "/sf/sfmain/do/editReplica";
        // Exposed to the page as the target path for its own links and submits.
        httpServletRequest.setAttribute("basePath", basePath);

        if (isSubmitted()) {
            String submitValue = getSubmittedValue();

            // Submit values are compared case-sensitively; only "Save" and "Delete" need the edit
            // permission, and any other value falls through to the display path.
            if ("Save".equals(submitValue)) {
                // save general settings
                AccessControl.checkSiteWideGeneralPermission(httpServletRequest,
                        IntegrationType.CATEGORY_EDIT.EDIT_SCM);

                // The submitted name, description, poll period and both concurrency values are
                // copied onto the loaded record and sent to setReplicaServerData unchanged.
                replicaData.setName(form.getName());
                replicaData.setDescription(form.getDescription());
                replicaData.setCommandPollPeriod(form.getCommandPollPeriod());
                replicaData.setCommandConcurrencyLong(form.getCommandConcurrencyLong());
                replicaData.setCommandConcurrencyShort(form.getCommandConcurrencyShort());

                scm.setReplicaServerData(replicaData, new UserSessionKey[]{userSessionKey});
                SessionMessages.addSessionMessage(httpServletRequest, "sfmain.replicated_systems.edit.success");
                return findForward(actionMapping, "success");
            } else if ("Delete".equals(submitValue)) {
                AccessControl.checkSiteWideGeneralPermission(httpServletRequest,
                        IntegrationType.CATEGORY_EDIT.EDIT_SCM);
                // Deletes by the id read from the form, which is the same id used to load the
                // replica above.
                scm.deleteReplica(replicaId, new UserSessionKey[]{userSessionKey});
                SessionMessages.addSessionMessage(httpServletRequest, "sfmain.replicated_systems.delete.success");
                return findForward(actionMapping, "success");
            }
        }

        // Only id, name and description go back into the form; the poll period and concurrency
        // values reach the page through the request attributes set earlier.
        form.setReplicaId(replicaData.getId().getGuid());
        form.setName(replicaData.getName());
        form.setDescription(replicaData.getDescription());

        return actionMapping.findForward("edit");
    }
}

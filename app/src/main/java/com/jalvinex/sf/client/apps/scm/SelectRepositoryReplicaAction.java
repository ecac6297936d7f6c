/*
 * Adds or removes the current repository on the replica servers chosen in a list, then returns to
 * the repository edit page. The repository comes from the current folder key and the replica
 * servers from the selected item keys. The submitted value picks which ScmService call is made.
 */
package com.jalvinex.sf.client.apps.scm;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.scm.service.ScmService;
import com.jalvinex.sf.client.common.ListSelectUtil;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.server.apps.scm.CouldNotCreateReplicaCommandException;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.types.ReplicaServerKey;
import com.jalvinex.sf.server.types.RepositoryKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Action class for adding or removing replicas of a repository.
 */
public class SelectRepositoryReplicaAction extends AbstractAction {

    public static final String ADD_REPLICA = "addReplica";
    public static final String REMOVE_REPLICA = "removeReplica";

    @Override
    public ActionForward protectedExecute(
            ActionMapping actionMapping,
            ActionForm actionForm,
            HttpServletRequest request,
            HttpServletResponse response
    ) throws
            NoSuchObjectException,
            CouldNotCreateReplicaCommandException,
            RBACPermissionDeniedException {
        // An unsubmitted request changes nothing and goes to the repository list instead of the
        // edit page.
        String forward = "listRepositories";
        if (isSubmitted()) {
            ScmService scm = ServiceUtil.getScmService();
            UserSessionKey sessionKey = getSessionKey();
            // The current folder is expected to be a repository, and its key is cast directly.
            RepositoryKey repositoryKey = (RepositoryKey)getFolderKey();
            forward = "editRepository";
            String submitMode = getSubmittedValue();
            String[] items = ListSelectUtil.getSelectedItems(request);
            // With nothing selected no service call is made, but the edit page is still shown.
            if (items.length > 0) {
                Collection<ReplicaServerKey> replicaKeys = new ArrayList<ReplicaServerKey>(items.length);
                for (int i = 0; i < items.length; i++) {
                    replicaKeys.add(new ReplicaServerKey(items[i]));
                }
                // A submitted value other than the two constants leaves the replicas unchanged.
                if (ADD_REPLICA.equals(submitMode)) {
                    scm.replicateRepository(repositoryKey, replicaKeys, sessionKey);
                } else if (REMOVE_REPLICA.equals(submitMode)) {
                    scm.removeRepositoryFromReplicas(repositoryKey, replicaKeys, sessionKey);
                }
            }
        }
        // The forward always gets an empty parameter map here.
        HashMap paramMap = new HashMap();
        return findForward(actionMapping, forward, paramMap);
    }
}

/*
 * Serves a project's repository list. Unless a "legacy" request parameter or legacy cookie equals
 * "true", it redirects the browser to the project's newer code page and returns null. In legacy
 * mode it fills request attributes for the list page: permission maps, the detailed repository
 * list, the Subversion external system id, the replica map, and checkout command descriptors for
 * each repository and each shown replica, plus the sets of protocol names. Each
 * CheckoutCommandsDescriptor turns a checkout specification, or a single message string, into a
 * command map keyed by lowercase protocol name that always has a "default" entry.
 */
package com.jalvinex.sf.client.apps.scm;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.integration.model.ExternalSystem;
import com.galroto.ctf.scm.service.ScmService;
import com.jalvinex.sf.client.common.ClipboardUtil;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.common.listing.DataListUtil;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.common.Localizer;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.integration.ExternalSystemDO;
import com.jalvinex.sf.server.services.integration.ScmSystemDO;
import com.jalvinex.sf.server.services.scm.CheckoutCommand;
import com.jalvinex.sf.server.services.scm.RepositoryDO;
import com.jalvinex.sf.server.services.scm.RepositoryList;
import com.jalvinex.sf.server.services.scm.RepositoryReplicaServerList;
import com.jalvinex.sf.server.services.scm.RepositoryReplicaServerRow;
import com.jalvinex.sf.server.services.scm.RepositoryRow;
import com.jalvinex.sf.server.services.scm.RepositoryWithReplicasDO;
import com.jalvinex.sf.server.services.scm.replication.ReplicaStrategy;
import com.jalvinex.sf.server.services.scm.replication.ReplicaStrategyFactory;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.RepositoryKey;
import com.jalvinex.sf.server.types.RepositoryType;
import com.jalvinex.sf.server.types.ScmAppFolderType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ListRepositoriesAction extends AbstractAction
{
    /**
     * Compared with case-sensitive equals, so only the exact lowercase string selects the legacy
     * list; "TRUE" or "yes" lead to the redirect.
     */
    private static final String TRUE = "true";
    private static final String LEGACY_REQUEST_KEY = "legacy";
    private static final String LEGACY_COOKIE = "CTF-LEGACY-REPOSITORIES-LIST";

    /**
     * Name under which the repository data list is prepared for the page.
     */
    public static final String REPOSITORY_LIST = "repositoryList";
    /**
     * Pseudo-protocol key that every descriptor puts first in its protocols and maps to its
     * default command.
     */
    private static final String DEFAULT_PROTOCOL = "default";

    // Constructs  -----------------------------------------------------------------

    public class Command
    {
        private final String protocol;
        private final String command;

        /**
         * Holds a lowercase protocol name paired with its checkout command string.
         */
        Command(String inProtocol, String inCommand)
        {
            this.protocol = inProtocol;
            this.command = inCommand;
        }

        public String getProtocol()
        {
            return protocol;
        }

        public String getCommand()
        {
            return command;
        }
    }

    public class CheckoutCommandsDescriptor
    {
        private final Command defCommand;
        private final Map<String,String> commands;
        private final Set<String> protocols;

        /**
         * For example, with a default protocol named "Https" and commands {Https: a, Ssh: b},
         * defCommand is (https, a), protocols is [default, https, ssh] and commands is {default:
         * a, ssh: b}.
         */
        CheckoutCommandsDescriptor(CheckoutCommand.CheckoutCommandSpecification specification)
        {
            final String defProtocol = specification.getDefaultProtocol().getName().toLowerCase();
            final String defCheckoutCommand = specification.getDefaultCommand();
            this.defCommand = new Command(defProtocol, defCheckoutCommand );
            Map<CheckoutCommand.Protocol, String> inCommands = specification.getCommands();
            // Removes the default protocol's entry so its command is stored only under "default";
            // protocols still lists its own name next.
            inCommands.remove(specification.getDefaultProtocol());
            // The protocols set keeps insertion order, so "default" and then the default protocol
            // come first, while the TreeMap of commands is sorted by key.
            this.protocols = new LinkedHashSet<String>();
            this.protocols.add(DEFAULT_PROTOCOL);
            this.protocols.add(defProtocol);
            this.commands = new TreeMap<String,String>();
            this.commands.put(DEFAULT_PROTOCOL, defCheckoutCommand);
            for (Map.Entry<CheckoutCommand.Protocol, String> checkoutCommand : inCommands.entrySet()) {
                String protocol = checkoutCommand.getKey().getName().toLowerCase();
                this.protocols.add(protocol);
                this.commands.put(protocol, checkoutCommand.getValue());
            }
        }

        /**
         * Fallback descriptor that carries one message instead of commands. A null or empty string
         * becomes "", protocols is [default, error], and commands holds only the "default" entry.
         */
        CheckoutCommandsDescriptor(String command)
        {
            final String commandValue = StringUtil.isEmpty(command) ? "" : command;
            final String errorProtocol = "error";
            this.defCommand = new Command(errorProtocol,  commandValue);
            this.commands = new TreeMap<String,String>();
            this.commands.put(DEFAULT_PROTOCOL, commandValue);
            this.protocols = new LinkedHashSet<String>();
            this.protocols.add(DEFAULT_PROTOCOL);
            this.protocols.add(errorProtocol);
        }

        public Command getDefCommand()
        {
            return defCommand;
        }

        public Map<String, String> getCommands()
        {
            return commands;
        }

        public Set<String> getProtocols()
        {
            return protocols;
        }
    }

    // ListRepositoriesAction: AbstractAction overrides ----------------------------------------

    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm,
                                             HttpServletRequest request, HttpServletResponse response)
            throws RBACPermissionDeniedException {

        ProjectPath projectPath = getProjectPath();

        // The redirect happens only when neither the request parameter nor the cookie is exactly
        // "true".
        if (!TRUE.equals(request.getParameter(LEGACY_REQUEST_KEY)) &&
                !TRUE.equals(getLegacyCookie(request))) {
            final String href = "/ctf/code/" + projectPath.getProjectPathString() + "/repositories";

            try {
                response.sendRedirect(href);
            } catch (IOException e) {
                // IOException from the redirect is rethrown wrapped in the unchecked
                // SfSystemException.
                throw new SfSystemException(e);
            }
            // The redirect has already been sent, so null is returned and Struts follows no
            // forward.
            return null;
        }

        oldRepositoriesList(projectPath, request);
        return actionMapping.findForward("list");
    }

    /**
     * Returns the value of the first cookie named LEGACY_COOKIE, or null when the request has no
     * cookies or none with that name.
     */
    private String getLegacyCookie(HttpServletRequest request) {
        String value = null;
        Cookie[] cookies = request.getCookies();

        if (cookies != null) {
            for (Cookie c : cookies) {
                if (LEGACY_COOKIE.equals(c.getName())) {
                    value = c.getValue();
                    break;
                }
            }
        }
        return value;
    }

    private void oldRepositoriesList(ProjectPath projectPath, HttpServletRequest request)
            throws RBACPermissionDeniedException {

        // Find out if user has site wide "add repository" perms
        AccessControl.populatePermissionMap(request, ScmAppFolderType.CATEGORY_CREATE.CREATE_REPOSITORY);

        // Populate permission map
        AccessControl.populatePermissionMapGeneral(request, RepositoryType.CATEGORY_VIEW.VIEW);
        AccessControl.populatePermissionMapGeneral(request, RepositoryType.CATEGORY_EDIT.EDIT);
        AccessControl.populatePermissionMapGeneral(request, RepositoryType.CATEGORY_DELETE.DELETE);

        AccessControl.populatePermissionMapMonitoring(request);

        ScmService scm = ServiceUtil.getScmService();
        UserSessionKey sessionKey = getSessionKey();
        // The repository list is fetched once and reused below both for key collection and for
        // building checkout commands.
        RepositoryList repositoryList = scm.listRepositoriesDetailed(projectPath, new UserSessionKey[]{sessionKey});
        DataListUtil.prepareDataList(request, "scm", REPOSITORY_LIST, repositoryList);

        // Add the id of the Subversion external system
        List<ExternalSystem> externalSystemList = ServiceUtil.getIntegrationService()
                .listExternalSystems("SCM_INTERNAL", new UserSessionKey[]{getSessionKey()});
        // Takes the first SCM_INTERNAL system whose adapter name is exactly "Subversion"; when
        // there is none, externalSysId is not set at all.
        Iterator externalSystemIterator = externalSystemList.iterator();
        while (externalSystemIterator.hasNext()) {
            ExternalSystem row = (ExternalSystem)externalSystemIterator.next();
            if ( row.getAdapterName().equals("Subversion") ) {
                request.setAttribute("externalSysId", row.getId());
                break;
            }
        }

        // Anonymous visitors get a throwaway UserDO named "guest", and that username is what the
        // guest branch below tests.
        UserDO userData;
        if (RequestUtil.isLoggedIn(request)) {
            userData = getUserData();
        } else {
            userData = new UserDO();
            userData.setUsername("guest");
        }

        // Get the mapping between repositories and their replicas
        Collection<RepositoryKey> repoKeys = new ArrayList<RepositoryKey>();
        // Becomes TRUE when at least one row reports a viewer available; a null flag counts as
        // unavailable.
        Boolean anyScmViewAvailable = Boolean.FALSE;

        for (Object row : repositoryList) {
            RepositoryRow repositoryRow = (RepositoryRow)row;
            repoKeys.add((RepositoryKey) repositoryRow.getId());
            Boolean scmViewerAvailable = repositoryRow.getScmViewerAvailable();
            if (scmViewerAvailable != null && scmViewerAvailable) {
                anyScmViewAvailable = Boolean.TRUE;
            }
        }

        request.setAttribute("anyScmViewAvailable", anyScmViewAvailable);

        // One service call returns replica data for all collected repository keys together.
        RepositoryWithReplicasDO repoReplicaDO = scm.getRepositoryReplicaMap(
                repoKeys, new UserSessionKey[]{sessionKey});
        Map<RepositoryKey, RepositoryReplicaServerList> repoReplicaMap =
                repoReplicaDO.getRepoReplicaMap();
        request.setAttribute("repoReplicaMap", repoReplicaMap);
        // anyReplicas is true when the replica map has at least one entry.
        request.setAttribute("anyReplicas", (repoReplicaMap.size() > 0));


        // Sorted unions across all descriptors: protocols gathers each descriptor's protocols, and
        // protocolNames gathers each descriptor's command-map keys.
        Set<String> protocols = new TreeSet<String>();
        Set<String> protocolNames = new TreeSet< String >();
        // Based on the user and the scm system, create a list of the checkout commands
        try {
            // Keyed by repository GUID for a repository, and by "repoGuid_replicaGuid" for each of
            // its replicas.
            Map<String, CheckoutCommandsDescriptor> checkoutCmdMap = new HashMap<String, CheckoutCommandsDescriptor>();
            for (Object row : repositoryList) {
                RepositoryRow repositoryRow = (RepositoryRow) row;
                RepositoryKey repoId = (RepositoryKey) repositoryRow.getId();
                String repoPath = repositoryRow.getRepositoryPath();
                ExternalSystemDO system = ServiceUtil.getIntegrationService().getExternalSystemData(
                        repositoryRow.getSystemId(), new UserSessionKey[]{sessionKey});
                // Any system that is not a ScmSystemDO throws SfSystemException, which aborts the
                // whole listing rather than skipping that row.
                if ((Object) system instanceof ScmSystemDO) {
                    ScmSystemDO scmSystem = (ScmSystemDO) (Object) system;
                    ReplicaStrategy strategy = ReplicaStrategyFactory.getInstance().get(scmSystem);

                    RepositoryDO repository = ServiceUtil.getScmService()
                            .getRepositoryData(repoId, new UserSessionKey[]{sessionKey});

                    CheckoutCommandsDescriptor descriptor;
                    // A guest on an adapter other than "Subversion" or "Git" gets the localized
                    // no-anonymous-access text as a single-message descriptor instead of real
                    // commands.
                    if (userData.getUsername().equals("guest")
                            && !scmSystem.getAdapterName().equals("Subversion")
                            && !scmSystem.getAdapterName().equals("Git")) {
                        final Locale userLocale = RequestUtil.getUserLocale(request);
                        final String checkoutCmd = Localizer
                                .getLocalizedApplicationString("repository.noAnonymousAccess",
                                        "scm", userLocale);
                        descriptor = new CheckoutCommandsDescriptor(checkoutCmd);
                    } else {
                        CheckoutCommand.CheckoutCommandSpecification commands = strategy
                                .getCheckoutCommands(userData, repoPath, repository.getParams(),
                                                     scmSystem);
                        descriptor = new CheckoutCommandsDescriptor(commands);
                    }

                    protocols.addAll(descriptor.getProtocols());
                    protocolNames.addAll(descriptor.getCommands().keySet());
                    checkoutCmdMap.put(repoId.getGuid(), descriptor);

                    // A repository with no entry in the replica map gets only its own descriptor.
                    RepositoryReplicaServerList replicas = repoReplicaMap.get(repoId);

                    if (null != replicas) {

                        // For each repository replica ...
                        for ( Iterator replicaIterator = replicas.iterator();
                                replicaIterator.hasNext(); ) {

                            RepositoryReplicaServerRow replica =
                                    (RepositoryReplicaServerRow) replicaIterator.next();

                            // Replicas the strategy does not show are removed through the iterator
                            // and get no checkout entry.
                            if (!strategy.showRepositoryReplica(replica)) {
                                replicaIterator.remove();
                                continue;
                            }

                            CheckoutCommand.CheckoutCommandSpecification commands =
                                    strategy.getCheckoutCommands(userData,  repoPath,
                                                            repository.getParams(), scmSystem, replica);

                            // For a repository GUID "r1" and replica GUID "p2" the key is "r1_p2",
                            // so replica entries cannot clash with plain repository GUIDs.
                            String repoReplicaCompoundKey = repoId.getGuid() + "_" + replica.getId().getGuid();

                            descriptor = new CheckoutCommandsDescriptor(commands);
                            protocols.addAll(descriptor.getProtocols());
                            protocolNames.addAll(descriptor.getCommands().keySet());
                            checkoutCmdMap.put(repoReplicaCompoundKey, descriptor);
                        }
                    }
                } else {
                    throw new SfSystemException();
                }
            }
            request.setAttribute("checkoutCmd", checkoutCmdMap);

        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }
        request.setAttribute("clipboardContainsRepository", isRepositoryInClipboard(request));

        // Capacity allows one extra slot for "default". Because each descriptor already puts
        // "default" into protocolNames, the later addAll skips that duplicate, so for names {cvs,
        // default, ssh} the order becomes [default, cvs, ssh].
        LinkedHashSet<String> orderedProtocolNames = new LinkedHashSet< String >(protocolNames.size() + 1);
        orderedProtocolNames.add(DEFAULT_PROTOCOL);
        orderedProtocolNames.addAll(protocolNames);

        request.setAttribute("protocolNames", orderedProtocolNames);
        request.setAttribute("protocols", protocols);


    }

    protected boolean isHistoryEnabledAction() {
        return true;
    }

    // ListRepositoriesAction: Helper Methods --------------------------------------------------

    /*
     * Examining the clipboard, be sure that all items are RepositoryKeys.
     */
    private boolean isRepositoryInClipboard(HttpServletRequest request) {
        // Keys are checked only when the clipboard holds a folder to paste. A single
        // non-repository key makes the result false, while an empty key array leaves it true.
        boolean clipboardContainsRepository = ClipboardUtil.clipboardContainsFolderToPaste(request);
        if (clipboardContainsRepository) {
            ObjectKey[] clipboardKeys = ClipboardUtil.getObjectKeys(request);
            for ( ObjectKey key : clipboardKeys ) {
                if ( !(key instanceof RepositoryKey) ) {
                    clipboardContainsRepository = false;
                    break;
                }
            }
        }

        return clipboardContainsRepository;
    }
}

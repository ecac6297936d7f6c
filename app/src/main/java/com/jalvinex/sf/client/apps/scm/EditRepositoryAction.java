/*
 * Shows and saves the edit page for one repository. protectedExecute loads the repository and its
 * external system, and puts adapter-dependent flags, replica lists and Git LFS settings on the
 * request. It then either hands a Save or SaveAndView submit to doSubmit, or fills the
 * CreateRepositoryForm from the stored data and forwards to "edit". doSubmit rewrites the
 * repository's params, title and other fields from the form and sends the update to ScmService.
 * Both paths share the RepositoryDO loaded at the start, so a submit updates that same object.
 */
package com.jalvinex.sf.client.apps.scm;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.scm.service.ScmService;
import com.jalvinex.sf.client.common.listing.DataListUtil;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.GitLfsParameterBuilder;
import com.jalvinex.sf.client.util.GitLfsParameterParser;
import com.jalvinex.sf.client.util.RepoCategoriesBuilder;
import com.jalvinex.sf.client.util.RepositoryParameterBuilder;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.integration.ExternalSystemDO;
import com.jalvinex.sf.server.services.scm.InvalidLfsParameterException;
import com.jalvinex.sf.server.services.scm.RepositoryDO;
import com.jalvinex.sf.server.services.scm.RepositoryParamDO;
import com.jalvinex.sf.server.services.scm.RepositoryReplicaServerList;
import com.jalvinex.sf.server.services.scm.RepositoryReplicaServerRow;
import com.jalvinex.sf.server.services.scm.ScmLimitationException;
import com.jalvinex.sf.server.services.scm.replication.ReplicaStrategy;
import com.jalvinex.sf.server.services.scm.replication.ReplicaStrategyFactory;
import com.jalvinex.sf.server.types.ExternalSystemKey;
import com.jalvinex.sf.server.types.NamedValues;
import com.jalvinex.sf.server.types.RepositoryKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Handles edit repository action
 */
public class EditRepositoryAction extends AbstractAction {
    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm,
                                          HttpServletRequest request, HttpServletResponse response)
            throws NoSuchObjectException, VersionMismatchException {
        ScmService scm = ServiceUtil.getScmService();
        UserSessionKey sessionKey = getSessionKey();
        CreateRepositoryForm editForm = (CreateRepositoryForm)actionForm;
        RepositoryKey repositoryKey = (RepositoryKey)getFolderKey();
        // The repository is loaded on every request, including submits, because doSubmit changes
        // and saves this object and the history-protection override reads its stored params.
        RepositoryDO repositoryData = scm.getRepositoryData(repositoryKey, sessionKey);
        request.setAttribute("repository", repositoryData);

        // get the system info
        ExternalSystemKey systemKey = repositoryData.getSystemId();
        ExternalSystemDO systemDO = ServiceUtil.getIntegrationService().getExternalSystemData(systemKey, sessionKey);

        // The external system's adapter params are read three ways: RequireApproval here,
        // EnforceHistoryProtection further down, and the inherited LFS values passed to
        // GitLfsParameterBuilder.
        NamedValues values = systemDO.getAdapterParams();
        String requiresApproval = values.get("RequireApproval");

        String adapterName = systemDO.getAdapterName();

        request.setAttribute("requiredApproval", requiresApproval);
        request.setAttribute("associationRequiredOnCommit",
                CreateRepositoryAction.showAssociationRequiredOnCommit(adapterName));

        // The replication strategy is looked up by adapter name. Replicas are listed only when it
        // reports support, so otherwise replicas stays null and the replica block below is
        // skipped.
        ReplicaStrategy strategy = ReplicaStrategyFactory.getInstance().get(adapterName);
        boolean supportsReplication = strategy.supportsReplication();
        request.setAttribute("doesSupportReplication", supportsReplication);

        ConfigurationDO config = SfConfiguration.getConfiguration();
        request.setAttribute("isCodeSearchEnabled", config.isElasticCodeSearchEnabled());

        RepositoryReplicaServerList<RepositoryReplicaServerRow> replicas = null;
        if (supportsReplication) {
            replicas = scm.listRepositoryReplicas(repositoryKey, sessionKey);
        }
        boolean isGitAdapter = "Git".equals(adapterName);
        boolean isGitOrMockAdapter = isGitAdapter || "MOCK_SCM".equals(adapterName);
        // Only the Git and MOCK_SCM adapters get the history-protection and category options. The
        // same flag goes to doSubmit, which passes it to the parameter builder.
        if (isGitOrMockAdapter) {
            request.setAttribute("enableProtectHistoryParam", true);
            
            //Try to get repository category information from server.
            request.setAttribute("enableRepositoryCategoryParam", true);
            String apiUrl = scm.getScmApiUrl(systemKey, sessionKey);
            // getUserCategories returns a request, and that result replaces the local reference
            // for all later steps.
            request = RepoCategoriesBuilder.getUserCategories(apiUrl, request);
        }
        request.setAttribute("gitAdapter", isGitAdapter);
        request = GitLfsParameterBuilder.prepareFromInheritedValue(request, values, adapterName);

        if (null != replicas && !replicas.isEmpty()) {
            // Both lists start as clones of the listing and are filtered in opposite ways:
            // usedReplicas keeps rows with a status, and unusedReplicas keeps rows whose status is
            // null. With three rows whose statuses are "A", null and "B", the first ends with two
            // rows and the second with one.
            RepositoryReplicaServerList<RepositoryReplicaServerRow> usedReplicas =
                    (RepositoryReplicaServerList) replicas.clone();
            RepositoryReplicaServerList<RepositoryReplicaServerRow> unusedReplicas =
                    (RepositoryReplicaServerList) replicas.clone();

            Iterator<RepositoryReplicaServerRow> i = usedReplicas.iterator();
            while (i.hasNext()) {
                RepositoryReplicaServerRow replica = i.next();
                replica.getStatus();
                if (null == replica.getStatus()) {
                    i.remove();
                }
            }

            // This ends true exactly when unusedReplicas keeps at least one row.
            boolean anyUnusedReplicas = false;
            i = unusedReplicas.iterator();
            while (i.hasNext()) {
                RepositoryReplicaServerRow replica = i.next();
                if (null == replica.getStatus()) {
                    anyUnusedReplicas = true;
                }
                else {
                    i.remove();
                }
            }

            DataListUtil.prepareDataList(request, "scm", "replicaList", usedReplicas);
            DataListUtil.prepareDataList(request, "scm", "freeReplicaList", unusedReplicas);

            request.setAttribute("anyUnusedReplicas", anyUnusedReplicas);
        }

        String enforceHistoryProtection = values.get("EnforceHistoryProtection");
        // A blank or missing system value counts as enforced. Otherwise Boolean.valueOf decides,
        // so "TRUE" enforces and "yes" or "false" do not.
        boolean isEnforcedHistoryProtection = StringUtils.isBlank(enforceHistoryProtection) ? true : Boolean.valueOf(enforceHistoryProtection);
        String submit = getSubmittedValue();
        // Only the Save and SaveAndView buttons lead to doSubmit. Any other submit, or none, falls
        // through and redisplays the stored values.
        if (isSubmitted() && (submit.equals("Save") || submit.equals("SaveAndView"))) {
           return doSubmit(actionMapping, editForm, request, isGitOrMockAdapter, scm, sessionKey, repositoryData, isEnforcedHistoryProtection);
        }
        editForm.setTitle(repositoryData.getTitle());
        editForm.setDescription(repositoryData.getDescription());
        editForm.setIdRequiredOnCommit(repositoryData.getIdRequiredOnCommit());
        editForm.setRepositoryName(repositoryData.getRepositoryPath());
        editForm.setHideMonitoringDetails(repositoryData.getHideMonitoringDetails());
        editForm.setSearchEnabled(repositoryData.getSearchEnabled());
        // The stored params are flattened into a key/value map; if a key appears twice, the later
        // value wins.
        Map<String, String> properties = new HashMap<String, String>();
        for (RepositoryParamDO param : repositoryData.getParams()) {
           properties.put(param.getParamKey(), param.getParamValue());
        }
        
        request.setAttribute("enforceProtectHistory", isEnforcedHistoryProtection);
        // When the system enforces protection, the box is shown checked whatever the repository
        // stores. Otherwise it reflects a stored "enabled" value.
        editForm.setProtectHistory(isEnforcedHistoryProtection || "enabled".equals(properties.get("ProtectHistory")));
        
        String lfsEnabledParams = properties.get("LFSEnabled");
        // A missing LFSEnabled param is shown as "Inherited". A value the parser rejects adds a
        // session warning and is also shown as "Inherited", so the page still renders.
        if (lfsEnabledParams == null) {
          lfsEnabledParams = "Inherited";
        } 
        else {
          try {
            lfsEnabledParams = GitLfsParameterParser.parseLfsEnabled(lfsEnabledParams);
          } catch (InvalidLfsParameterException e) {
              SessionMessages.addSessionMessage(request, "scm", "repository.gitLfs.warning", lfsEnabledParams);
              lfsEnabledParams = "Inherited";
          }
        }
        editForm.setGitLfsEnabled(lfsEnabledParams);
        request.setAttribute("lfsStatus", lfsEnabledParams);
        
        // The same rule as LFSEnabled applies: a missing or unparseable size falls back to
        // "Inherited", with a warning only in the unparseable case.
        String lfsSizeParams = properties.get("LFSMaxObjectSize");
        if (lfsSizeParams == null) {
          lfsSizeParams = "Inherited";
        } 
        else {
          try {
            lfsSizeParams = GitLfsParameterParser.parseLfsMaxObjectSize(lfsSizeParams);
          } catch (InvalidLfsParameterException e) {
            SessionMessages.addSessionMessage(request, "scm", "repository.gitLfs.objectSize.warning", lfsSizeParams);
            lfsSizeParams = "Inherited";
          }
        }
        editForm.setGitLfsType(lfsSizeParams);
        request.setAttribute("lfsType", lfsSizeParams);
        
        // check to see if size byte exists, if it does, we know limiting file size is enabled
        if (Character.isDigit(lfsSizeParams.charAt(0))) {
          // The last character is taken as the unit and everything before it as the number. For
          // "100M" the form gets unit "M", size "100" and type "Limited To". Values such as
          // "Inherited" do not start with a digit and stay as they are.
          int lastIdx = lfsSizeParams.length() - 1;
          String byteVal = String.valueOf(lfsSizeParams.charAt(lastIdx));
          editForm.setGitLfsSizeByte(byteVal);
          request.setAttribute("lfsSizeByte", byteVal);
          editForm.setGitLfsType("Limited To");
          request.setAttribute("lfsType", "Limited To");
          editForm.setGitLfsSize(lfsSizeParams.substring(0, lastIdx));
          request.setAttribute("lfsSize", lfsSizeParams.substring(0, lastIdx));
        }
        
        List<String> validCategories = Arrays.asList("default", "pull_request",
            "mandatory_review", "optional_review", "custom");
        // Known category names are kept. contains returns false for a missing value instead of
        // failing, so null moves on to the next test.
        if (validCategories.contains(properties.get("RepoCategory"))) {
          editForm.setRepositoryCategory(properties.get("RepoCategory"));
        //if a repo categories param does not exist, interpret that as default
        } else if (StringUtil.isEmpty(properties.get("RepoCategory"))) {
          editForm.setRepositoryCategory("default");
        } else {
          // Any other stored value is shown as "other", with the raw value placed in the custom
          // category field.
          editForm.setRepositoryCategory("other");
          editForm.setCustomRepositoryCategory(properties.get("RepoCategory"));
        }
        
        editForm.setIdRequiredInOpenState("enabled".equals(properties.get("IdRequiredInOpenState")));
        editForm.setIdOwnedByCommitter("enabled".equals(properties.get("IdOwnedByCommitter")));
        
        request.setAttribute("requiredApproval", requiresApproval);
        // The plain edit page is returned, including after a failed LFS parse.
        return findForward(actionMapping, "edit");
    }
    
    /**
     * Applies the submitted form to the repository loaded by protectedExecute and saves it.
     * Invalid params or an ScmLimitationException send the user back to "edit" with a session
     * message. NoSuchObjectException and VersionMismatchException are not caught here.
     */
    private ActionForward doSubmit(ActionMapping actionMapping, CreateRepositoryForm editForm, HttpServletRequest request, boolean isGitOrMockAdapter, ScmService scm, UserSessionKey sessionKey, RepositoryDO repositoryData, boolean isHistoryProtectionEnforced) throws NoSuchObjectException, VersionMismatchException {

        // Under enforcement, the submitted checkbox is replaced by the stored ProtectHistory
        // value, so it cannot be changed from this page. If no such param is stored, the submitted
        // value stays.
        if (isHistoryProtectionEnforced) {
          for (RepositoryParamDO param : repositoryData.getParams()) {
              if ("ProtectHistory".equals(param.getParamKey())) {
                editForm.setProtectHistory("enabled".equals(param.getParamValue()));
                break;
              }
          }
        }
        
        try {
          // The builder turns the form into the full param list. An IllegalArgumentException is
          // reported against the custom category value and returns before anything is saved.
          repositoryData.setParams(RepositoryParameterBuilder.build(editForm, isGitOrMockAdapter));
        } 
        catch (IllegalArgumentException e) {
          SessionMessages.addSessionMessage(request, "scm", "errors.invalid.parameter", editForm.getCustomRepositoryCategory());
          return findForward(actionMapping, "edit");
        }
        
        // A blank title becomes the last path segment: "/repos/proj" gives "proj". A path without
        // '/' gives the whole path, since lastIndexOf returns -1.
        if (StringUtils.isBlank(editForm.getTitle())) {
          String path = repositoryData.getRepositoryPath();
          // set the title as the repository name
          editForm.setTitle(path.substring(path.lastIndexOf('/') + 1));
        }
        repositoryData.setTitle(editForm.getTitle());
        repositoryData.setDescription(editForm.getDescription());
        // The form's version is passed along with the update; a VersionMismatchException from
        // updateRepositoryData is declared on this method and is not handled here.
        repositoryData.setVersion(editForm.getVersion());
        repositoryData.setIdRequiredOnCommit(editForm.isIdRequiredOnCommit());
        repositoryData.setHideMonitoringDetails(editForm.getHideMonitoringDetails());
        repositoryData.setSearchEnabled(editForm.getSearchEnabled());

        try {
            scm.updateRepositoryData(repositoryData, sessionKey);
        }
        catch (ScmLimitationException ex) {
            SessionMessages.addSessionMessage(request, "scm", "errors.unknown");
            return findForward(actionMapping, "edit");
        }
        
        SessionMessages.addSessionMessage(request, "scm", "edit_repository.message.success",
                editForm.getTitle());
        // The program's own repository list, which shows the message: without "legacy" the list
        // action leads to the code browser.
        HashMap paramMap = new HashMap();
        paramMap.put("legacy", "true");
        // Success leads to the parent folder's "success" forward.
        return findForward(actionMapping, getFolderPath().getParentFolderPath(), "success", paramMap);
    }
}

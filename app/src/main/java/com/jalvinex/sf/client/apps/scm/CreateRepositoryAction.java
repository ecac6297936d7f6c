/*
 * Drives the create-repository page. It loads the SCM external systems visible to the session and
 * picks one, preselecting it when exactly one exists. It then reads that system's adapter
 * parameters to decide on approval, history protection, Git categories and LFS defaults, which it
 * puts on the request for the page. When Save or SaveAndView is submitted, doSubmit creates the
 * repository through the SCM service. doSubmit turns each known failure into a session message and
 * a forward back to a form page, and on success forwards to the legacy repository list.
 */
package com.jalvinex.sf.client.apps.scm;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.scm.service.ScmService;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.GitLfsParameterBuilder;
import com.jalvinex.sf.client.util.RepoCategoriesBuilder;
import com.jalvinex.sf.client.util.RepositoryParameterBuilder;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.InvalidNameException;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.integration.ExternalSystemDO;
import com.jalvinex.sf.server.services.scm.CouldNotCreateRepositoryException;
import com.jalvinex.sf.server.services.scm.RepositoryDO;
import com.jalvinex.sf.server.services.scm.RepositoryParamDO;
import com.jalvinex.sf.server.services.scm.ScmExternalSystemRow;
import com.jalvinex.sf.server.services.scm.ScmLimitationException;
import com.jalvinex.sf.server.types.ExternalSystemKey;
import com.jalvinex.sf.server.types.IntegrationType;
import com.jalvinex.sf.server.types.NamedValues;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Struts action to create a repository.
 */
public class CreateRepositoryAction extends AbstractAction {

	@Override
	public ActionForward protectedExecute(final ActionMapping actionMapping, final ActionForm actionForm,
			HttpServletRequest request, HttpServletResponse response) throws NoSuchObjectException {

		String submit = this.getSubmittedValue();
		ScmService scm = ServiceUtil.getScmService();
		AccessControlService accessService = ServiceUtil.getAccessControlService();
		UserSessionKey sessionKey = this.getSessionKey();
		// The raw cast gives typed rows. The list is put on the request so the page can offer it
		// as the system selector.
		DataList<ScmExternalSystemRow> adapterList = (DataList) scm.getScmExternalSystemsList(sessionKey);
		request.setAttribute("adapterList", adapterList);
		CreateRepositoryForm createForm = (CreateRepositoryForm) actionForm;
		String systemId = createForm.getSystemId();
		// With no system in the form and zero or several candidates, the page is shown with
		// nothing selected and approval off. With exactly one candidate, its GUID is used as if
		// the user had chosen it.
		if (systemId == null) {
			// if the user has view permission on one external system only, preselect it.
			if (adapterList.getRowCount() != 1) {
				request.setAttribute("requiredApproval", false);
				return findForward(actionMapping, "create");
			}
			systemId = adapterList.get(0).getId().getGuid();
		}

		// enable/disable Associated Requirement field based the external system adapter type
		request.setAttribute("selectedSystemId", systemId);
		ExternalSystemKey systemKey = new ExternalSystemKey(systemId);
		ExternalSystemDO systemDO = ServiceUtil.getIntegrationService().getExternalSystemData(systemKey, sessionKey);
		NamedValues values = systemDO.getAdapterParams();

		// Users with edit scm permission at root need no approval
		String requiresApproval = accessService.hasGeneralPermission(ProjectPath.ROOT_PROJECT_PATH, IntegrationType.CATEGORY_EDIT.EDIT_SCM, sessionKey) ? "false" : values.get("RequireApproval");
		String adapterName = systemDO.getAdapterName();
		request.setAttribute("associationRequiredOnCommit", showAssociationRequiredOnCommit(adapterName));

		ConfigurationDO config = SfConfiguration.getConfiguration();
		request.setAttribute("isCodeSearchEnabled", config.isElasticCodeSearchEnabled());

		request.setAttribute("requiredApproval", requiresApproval);
		// Only the real Git adapter sets the gitAdapter flag. Git and MOCK_SCM both enable history
		// protection, categories and the Git-style parameter build in doSubmit.
		boolean isGitAdapter = "Git".equals(adapterName);
		boolean isGitOrMockAdapter = "Git".equals(adapterName) || "MOCK_SCM".equals(adapterName);
		String enforceHistoryProtection = values.get("EnforceHistoryProtection");
		// Enforced when the parameter is blank or missing, or equals "true" in any case. For
		// example, "" gives true, "TRUE" gives true, and "false" or "yes" give false.
		boolean isEnforcedHistoryProtection = StringUtils.isBlank(enforceHistoryProtection)
				|| Boolean.valueOf(enforceHistoryProtection);

		if(isGitOrMockAdapter){
			request.setAttribute("enableProtectHistoryParam", true);
			request.setAttribute("enforceProtectHistory", isEnforcedHistoryProtection);

			request.setAttribute("enableRepositoryCategoryParam", true);
			String apiUrl = scm.getScmApiUrl(systemKey, sessionKey);
			// The builder returns the request to use from here on. The local reference is replaced
			// so later attributes go onto that object.
			request = RepoCategoriesBuilder.getUserCategories(apiUrl, request);
		}

		request.setAttribute("gitAdapter", isGitAdapter);
		// As above, the request is replaced by the one the LFS builder returns, seeded from the
		// adapter's inherited values.
		request = GitLfsParameterBuilder.prepareFromInheritedValue(request, values, adapterName);

		// Set default values or submit
		if (this.isSubmitted() && submit != null && systemId != null) {
			if (submit.equals("Save") || submit.equals("SaveAndView")) {
				return doSubmit(actionMapping, createForm, request, isGitOrMockAdapter, scm, systemKey, sessionKey, requiresApproval, isEnforcedHistoryProtection);
			}
		} else {
			createForm.setSearchEnabled(true);
			createForm.setProtectHistory(true);
		}

		return findForward(actionMapping, "create");
	}

	/**
	 * Creates the repository from the form and reports the outcome through session messages. The
	 * forward it returns depends on which exception, if any, the service raised.
	 */
	private ActionForward doSubmit(final ActionMapping actionMapping,final CreateRepositoryForm createForm,
			final HttpServletRequest request, boolean isGitOrMockAdapter, ScmService scm, ExternalSystemKey systemKey, UserSessionKey sessionKey, String requiresApproval, boolean isEnforcedHistoryProtection) throws NoSuchObjectException{
		try {
			// An empty or whitespace-only title is replaced by the repository name, so the success
			// messages below always have a title to show.
			if (StringUtils.isBlank(createForm.getTitle())) {
				// no title, but name could get title
				createForm.setTitle(createForm.getRepositoryName());
			}

			// Enforcement overrides the user's unchecked box. It is applied before the parameters
			// are built so that they carry the forced value.
			if (isEnforcedHistoryProtection) {
				createForm.setProtectHistory(true);
			}

			RepositoryParamDO[] params = RepositoryParameterBuilder.build(createForm, isGitOrMockAdapter);
			RepositoryDO repositoryData = scm.createRepository(getProjectPath(),
					createForm.getRepositoryName(),
					createForm.getTitle(), createForm.getDescription(),
					createForm.isIdRequiredOnCommit(), systemKey,
					createForm.getComment(),
					createForm.getHideMonitoringDetails(),
					createForm.getSearchEnabled(),
					params, sessionKey);
			// A session result is recorded only when the service returns a repository.
			if (repositoryData != null) {
				SessionMessages.addSessionResult(request, repositoryData.getId());
			}
		} catch (IllegalArgumentException e) {
			// An invalid parameter is reported with the custom category value and returns to the
			// "create" forward with the form's values kept.
			SessionMessages.addSessionMessage(request, "scm", "errors.invalid.parameter", createForm.getCustomRepositoryCategory());
			return findForward(actionMapping, "create");
		} catch (CouldNotCreateRepositoryException e) {
			SessionMessages.addSessionMessage(
					request,
					"scm",
					"create_repository.message.createRepositoryRequest.error",
					e.fetchRootCauseMessage());
			// Only this failure clears the form before going back to the input page; the other
			// failures keep what the user entered.
			createForm.reset(actionMapping, request);
			return findInputForward(actionMapping);
		} catch (ObjectAlreadyExistsException e) {
			SessionMessages.addSessionMessage(request, "scm",
					"create_repository.message.objectAlreadyExists.error",
					createForm.getRepositoryName());
			return findInputForward(actionMapping);
		} catch (InvalidNameException e) {
			SessionMessages.addSessionMessage(request, "scm",
					"create_repository.message.invalidName.error",
					createForm.getRepositoryName());
			return findInputForward(actionMapping);
		}	catch (ScmLimitationException e) {
			SessionMessages.addSessionMessage(
					request,
					"scm",
					"create_repository.message.createRepositoryRequest.error",
					e.fetchRootCauseMessage());
			return findInputForward(actionMapping);
		}

		// "True" or "TRUE" yields the request-submitted message. Null or any other value yields
		// the created message.
		if (requiresApproval != null && "true".equals(requiresApproval.toLowerCase())) {
			SessionMessages.addSessionMessage(request, "scm",
					"create_repository.message.createRepositoryRequest.success",
					createForm.getTitle());
		} else {
			SessionMessages.addSessionMessage(request, "scm",
					"create_repository.message.createRepository.success",
					createForm.getTitle());
		}

		// The program's own repository list, which shows the message: without "legacy" the list
		// action leads to the code browser.
		HashMap paramMap = new HashMap();
		paramMap.put("legacy", "true");
		return findForward(actionMapping, "success", paramMap);
	}

	/**
	 * Determine if the association required on commit option is shown for
	 * the adapter. Currently always true.
	 * @param adapterName is the external SCM system type
	 */
	public static boolean showAssociationRequiredOnCommit(String adapterName) {
		return true;
	}

}

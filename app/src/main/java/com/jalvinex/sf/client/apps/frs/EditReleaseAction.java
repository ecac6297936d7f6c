/*
 * Shows and saves the edit page for one release. protectedExecute first prepares the choices the
 * page needs: the project's "maturity" field with localized value labels, and the two release
 * status values with their localized names. It then loads the release for the current folder path.
 * A submitted form overwrites title, description, status, maturity and version and saves through
 * the FRS service, while an unsubmitted request just forwards to "edit". Field errors from lookup
 * or save are rethrown as SfSystemException.
 */
package com.jalvinex.sf.client.apps.frs;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.field.service.FieldService;
import com.galroto.ctf.frs.service.FrsService;
import com.jalvinex.sf.client.common.listing.FilterUtil;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.FieldUtil;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.field.FieldException;
import com.jalvinex.sf.server.services.field.InvalidFieldValueException;
import com.jalvinex.sf.server.services.frs.ReleaseDO;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FrsApplication;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Action class to deal with editing FrS Release entity.
 */
public class EditReleaseAction extends AbstractAction {

	public ActionForward protectedExecute(
			ActionMapping actionMapping,
			ActionForm actionForm,
			HttpServletRequest request,
			HttpServletResponse response)
			throws NoSuchObjectException,
			VersionMismatchException,
			PermissionDeniedException {

		FieldService fieldService = ServiceUtil.getFieldService();
		FrsService frs = ServiceUtil.getFrsService();
		ProjectPath projectPath = RequestUtil.getProjectPath(request);
		// The maturity field is looked up in the FRS application folder of the request's project,
		// not in the release's own folder.
		FolderKey folderKey = getCoreService().getFolderKey(
				FrsApplication.getApplicationFolder(projectPath),
				new UserSessionKey[] { getSessionKey() });

		FieldDO field;
		// A missing maturity field is not reported to the user; it is rethrown unchecked as
		// SfSystemException.
		try {
			field = fieldService.getFieldData(
					folderKey,
					"maturity",
					new UserSessionKey[] { getSessionKey() });
		} catch (NoSuchObjectException e) {
			throw new SfSystemException(e);
		}

		request.setAttribute("maturityField", field);
		FieldUtil.FieldValueDisplay[] fieldValues = FieldUtil
				.getFieldValueDisplayStrings(
						field.getFieldValues(),
						field.getIsRequired(),
						getLocale(request));
		// Builds a parallel array of the same length. Entry 0 keeps its value and display text as
		// returned, and each entry from index 1 on gets a label from getI18NFieldValue in the
		// user's locale, keyed by the raw value and the FRS application name. With three values,
		// index 0 is copied and indices 1 and 2 are localized. fieldValues must hold at least one
		// entry, since index 0 is read unconditionally.
		FieldUtil.FieldValueDisplay[] fieldValuesNames = new FieldUtil.FieldValueDisplay[fieldValues.length];
		Locale userLocale = RequestUtil.getUserLocale(request);
		fieldValuesNames[0] = new FieldUtil.FieldValueDisplay(
				fieldValues[0].getValue(),
				fieldValues[0].getDisplay());
		String i18nValue = null;
		for (int i = 1; i < fieldValues.length; i++) {
			i18nValue = FieldUtil.getI18NFieldValue(
					fieldValues[i].getValue(),
					FrsApplication.getName(),
					userLocale);
			fieldValuesNames[i] = new FieldUtil.FieldValueDisplay(
					fieldValues[i].getValue(),
					i18nValue);
		}
		request.setAttribute("maturityFieldValues", fieldValuesNames);

		// status constants
		List statusList = new ArrayList();

		// These raw values and the array passed to getLocalizedStringList below list the same
		// statuses in the same order, so index i of statusList and statusNames refer to one
		// status. Adding a status means adding it in both places.
		statusList.add("active");

		statusList.add("pending");

		List statusNames = FilterUtil
				.getLocalizedStringList(
						request,
						FrsApplication.getName(),
						"Release.status.",
						new String[] { "active", "pending" });

		request.setAttribute("statusList", statusList);
		request.setAttribute("statusNames", statusNames);

		// Get the Release entity using the API
		ReleaseDO releaseData = frs.getReleaseData(
				getFolderPath(),
				new UserSessionKey[] { getSessionKey() });
		request.setAttribute("releaseData", releaseData);

		EditReleaseForm form = (EditReleaseForm) actionForm;
		// The form is read only on submission. An unsubmitted request forwards to edit without
		// copying release values into the form.
		if (isSubmitted()) {
			// Update the Release with the values stored in the form.
			releaseData.setTitle(form.getTitle());
			releaseData.setDescription(form.getDescription());
			releaseData.setStatus(form.getStatus());
			releaseData.setMaturity(form.getMaturity());
			releaseData.setVersion(form.getVersion());

			// Both field exceptions from the save are wrapped as SfSystemException, so a rejected
			// maturity or status value surfaces as a system error rather than a form message.
			try {
				frs.setReleaseData(
						releaseData,
						new UserSessionKey[] { getSessionKey() });
			} catch (FieldException e) {
				throw new SfSystemException(e);
			} catch (InvalidFieldValueException e) {
				throw new SfSystemException(e);
			}

			SessionMessages.addSessionMessage(
					request,
					"edit_release.message.edit.success");
			// Success forwards relative to the saved release's path.
			return findForward(
					actionMapping,
					releaseData.getPath(),
					"success");
		}

		return findForward(actionMapping, "edit");
	}
}

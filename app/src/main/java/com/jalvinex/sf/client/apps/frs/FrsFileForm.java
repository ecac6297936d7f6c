package com.jalvinex.sf.client.apps.frs;

import com.galroto.ctf.base.text.StringUtil;
import com.jalvinex.sf.client.common.validator.SfValidatorForm;
import com.jalvinex.sf.client.struts.RequestProcessor;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.upload.FormFile;

/**
 * The JSP form presented to the user when creating a new FrsFile
 * 
 */
public class FrsFileForm extends SfValidatorForm {

	private static final long serialVersionUID = 1857115410870564224L;

	/**
	 * Struts upload handle for the submitted file; null until a file is bound.
	 */
	private FormFile mFile;

	public FrsFileForm() {
	}

	/**
	 * Restores values to defaults so they do not "stick" to the form on the
	 * page.
	 * 
	 * @param actionMapping
	 *            to use
	 * @param httpServletRequest
	 *            to use
	 */
	public void reset(
			ActionMapping actionMapping,
			HttpServletRequest httpServletRequest) {
		// Clearing the file keeps an earlier upload from carrying over to the next request.
		setFile(null);
	}

	public FormFile getFile() {
		return mFile;
	}

	public void setFile(FormFile file) {
		mFile = file;
	}

	/**
	 * Validate the input. All errors are reported.
	 * 
	 * @param mapping
	 *            the mapping used to select this instance
	 * @param request
	 *            the servlet request we are processing
	 * @return set of errors
	 */
	public ActionErrors validate(
			ActionMapping mapping,
			HttpServletRequest request) {
		// The base validator may return null, so the error set is created on demand below.
		ActionErrors errors = super.validate(mapping, request);

		// Only checked on submit, so first display of the page shows no error; a file with a blank
		// name counts as missing.
		if (RequestProcessor.isSubmitted(request)
				&& (mFile == null || StringUtil.isEmpty(mFile.getFileName()))) {
			if (errors == null) {
				errors = new ActionErrors();
			}
			errors.add(
					"file",
					new ActionMessage("createfrsfileform.errors.required.file"));
		}

		return errors;
	}
}

package com.jalvinex.sf.client.apps.tracker;

import com.jalvinex.sf.client.common.validator.SfValidatorForm;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

/**
 * A Struts form with no fields of its own. Its empty `reset` skips whatever reset logic the parent
 * form defines.
 */
public class ImportArtifactProgressForm extends SfValidatorForm{

    private static final long serialVersionUID = 1L;

    @Override
    public void reset( ActionMapping mapping,
            HttpServletRequest request ) {
    }
}

package com.galroto.ctf.common.exceptions;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when a disabled project template is used. The message is the name of the template.
 */
public class TemplateDisabledException extends SfApplicationException {

    private static final long serialVersionUID = 539719296230485605L;

    /**
     * @param templateName the name of the template
     */
    public TemplateDisabledException(String templateName) {
        super(templateName);
    }
}

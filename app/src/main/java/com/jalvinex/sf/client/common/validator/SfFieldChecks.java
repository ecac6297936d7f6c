/*
 * Supplies a static check in the argument shape Commons Validator uses for pluggable field checks;
 * validateEmail ignores the bean, field and request, adds nothing to errors and returns true.
 */
package com.jalvinex.sf.client.common.validator;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.validator.Field;
import org.apache.commons.validator.ValidatorAction;
import org.apache.struts.action.ActionErrors;

public class SfFieldChecks {

    public static boolean validateEmail(Object bean, 
                                        ValidatorAction va, 
                                        Field field, 
                                        ActionErrors errors,
                                        HttpServletRequest request) {
        // e-mail addresses are always accepted
        return true;
    }   
}

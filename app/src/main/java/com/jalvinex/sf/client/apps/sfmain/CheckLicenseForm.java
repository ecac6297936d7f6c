package com.jalvinex.sf.client.apps.sfmain;

import com.jalvinex.sf.client.common.validator.SfValidatorForm;

/**
 * Action form for the license check page.
 */

public class CheckLicenseForm extends SfValidatorForm {
    /**
     * Fixed serialization id; changing it breaks reading previously serialized instances.
     */
    private static final long serialVersionUID = -1728896993049403369L;

    public CheckLicenseForm() {
        super();
    }
}

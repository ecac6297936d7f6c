/*
 * Thin wrapper over UserPickerUtil that resolves a picker configuration from request values and
 * builds the user filter for a path; the search command has it injected.
 */
package com.galroto.ctf.saturn.client.apps.users;

import com.galroto.ctf.base.text.StringUtil;
import com.jalvinex.sf.client.common.UserPickerConfiguration;
import com.jalvinex.sf.client.common.UserPickerUtil;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.server.services.user.UserPickerFilter;
import com.jalvinex.sf.server.types.Path;

import javax.enterprise.context.Dependent;

@Dependent
public class UserPickerSearchHelper {

    public UserPickerConfiguration getUserPickerconfiguration(long userPickerConfigId,
            String formId, String elementName, String operationScope) {
        Operation operation = null;
        // An empty or missing operation scope passes a null operation to the configuration ID
        // lookup.
        if (!StringUtil.isEmpty(operationScope)) {
            operation = Operation.fromMercury(operationScope);
        }
        String pickerConfigId = UserPickerUtil.getConfigurationId(formId,
                elementName, userPickerConfigId, operation);
        // The caller treats a null result here as the ERROR response.
        return UserPickerUtil.getConfiguration(pickerConfigId);
    }

    public UserPickerFilter getUserPickerFilter(UserPickerConfiguration pickerConfig, Path path) {
        return UserPickerUtil.getUserPickerFilter(pickerConfig, path);
    }
}

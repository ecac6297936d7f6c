/*
 * Creates and looks up option rows for a pluggable component parameter through the shared base
 * repository. create copies the parameter key's guid, the name and the value into a new entity and
 * persists it. findPluggableComponentParameterValues reads the options back by that same parameter
 * id through a named query.
 */
package com.galroto.ctf.pluggable.repository.impl;

import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.galroto.ctf.pluggable.model.IAConfigParamOption;
import com.galroto.ctf.pluggable.repository.IAConfigParamOptRepo;
import com.jalvinex.sf.server.types.PluggableComponentParameterKey;

import java.util.Collection;

import javax.persistence.TypedQuery;

public class IAConfigParamOptRepoImpl extends
        BaseRepositoryImpl<IAConfigParamOption> implements
        IAConfigParamOptRepo {

    public IAConfigParamOptRepoImpl() {
        super(IAConfigParamOption.class);
    }

    public IAConfigParamOption create(PluggableComponentParameterKey paramKey,
            String name, String value) {
        IAConfigParamOption iAConfig = new IAConfigParamOption();
        iAConfig.setPluggableComponentParameter(paramKey.getGuid());
        iAConfig.setName(name);
        iAConfig.setValue(value);
        super.create(iAConfig);
        return iAConfig;
    }

    public Collection<IAConfigParamOption> findPluggableComponentParameterValues(
            String pluggableComponentParameterId) {

        TypedQuery<IAConfigParamOption> query = getEntityManager()
                .createNamedQuery(
                        "IAConfigParamOption.findPluggableComponentParameterValues",
                        IAConfigParamOption.class);
        // The parameter name paramId must match the named query's definition, and the id bound
        // here is the guid string that create stores.
        query.setParameter("paramId", pluggableComponentParameterId);

        return query.getResultList();
    }

}

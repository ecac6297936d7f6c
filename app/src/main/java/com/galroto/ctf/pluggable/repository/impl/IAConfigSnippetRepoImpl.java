/*
 * Stores and lists snippet configurations of a pluggable component. create gives each snippet its
 * own id from TfKeyGenerator, links it by guid to the component and to one of its parameters, and
 * persists it. findPluggableComponentSnippets reads the snippets back by the component's guid
 * string.
 */
package com.galroto.ctf.pluggable.repository.impl;

import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.galroto.ctf.pluggable.model.IAConfigSnippet;
import com.galroto.ctf.pluggable.repository.IAConfigSnippetRepo;
import com.jalvinex.sf.server.common.util.TfKeyGenerator;
import com.jalvinex.sf.server.types.PluggableComponentKey;
import com.jalvinex.sf.server.types.PluggableComponentParameterKey;
import com.jalvinex.sf.server.types.PluggableComponentSnippetKey;

import java.util.Collection;

import javax.persistence.TypedQuery;

public class IAConfigSnippetRepoImpl extends BaseRepositoryImpl<IAConfigSnippet>
    implements IAConfigSnippetRepo {

    public IAConfigSnippetRepoImpl() {
        super(IAConfigSnippet.class);
    }

    public IAConfigSnippet create(PluggableComponentKey plugCompKey,
            String appName, String action,
            PluggableComponentParameterKey paramId) {
        IAConfigSnippet iASnippet = new IAConfigSnippet();
        // The id is generated on each call rather than supplied by the caller. Repeated calls with
        // the same arguments are therefore not matched to an earlier snippet here.
        iASnippet.setId((TfKeyGenerator
                .generateOldWay(PluggableComponentSnippetKey.class)).getGuid());
        iASnippet.setPluggableComponent(plugCompKey.getGuid());
        iASnippet.setAppName(appName);
        iASnippet.setAction(action);
        iASnippet.setPluggableComponentParameterId(paramId.getGuid());
        super.create(iASnippet);

        return iASnippet;

    }

    public Collection<IAConfigSnippet> findPluggableComponentSnippets(
            String pluggableComponentId) {

        TypedQuery<IAConfigSnippet> query = getEntityManager()
                .createNamedQuery(
                        "IAConfigSnippet.findPluggableComponentSnippets",
                        IAConfigSnippet.class);
        // This query names its parameter integratedAppId, unlike the iAppId used by the parameter
        // repository's queries; the name must match the named query.
        query.setParameter("integratedAppId", pluggableComponentId);

        return query.getResultList();
    }

}

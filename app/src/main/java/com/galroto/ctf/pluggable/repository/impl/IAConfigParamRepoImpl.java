/*
 * Persists and queries configuration parameters that belong to a pluggable component. create
 * builds an entity from the component key and the caller's field values, applies a default length
 * to text parameters, and persists it through the base repository. Every finder binds the
 * component's guid string to the named parameter iAppId and runs a named query. The results come
 * back as a list (all, snippet, non-snippet or global parameters) or, when a parameter name is
 * added, as a single match.
 */
package com.galroto.ctf.pluggable.repository.impl;

import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.galroto.ctf.pluggable.model.IAConfigParam;
import com.galroto.ctf.pluggable.repository.IAConfigParamRepo;
import com.jalvinex.sf.server.types.PluggableComponentKey;

import java.util.Collection;

import javax.persistence.TypedQuery;

public class IAConfigParamRepoImpl extends BaseRepositoryImpl<IAConfigParam>
        implements IAConfigParamRepo {

    public IAConfigParamRepoImpl() {
        super(IAConfigParam.class);
    }

    public IAConfigParam create(PluggableComponentKey plugCompKey,
            String title, String name, String description, String displayType,
            String valueType, int maxLength, String defaultValue,
            boolean editable, String paramType) {
        IAConfigParam configParam = new IAConfigParam();
        configParam.setPluggableComponent(plugCompKey.getGuid());
        configParam.setTitle(title);
        configParam.setName(name);
        configParam.setDescription(description);
        configParam.setDisplayType(displayType);
        // The check ignores case, so "text" and "Text" both match. A null displayType throws
        // NullPointerException here, before anything is persisted. For any other display type,
        // maxLength is never set on the entity, whatever the caller passed.
        if (displayType.equalsIgnoreCase("TEXT")) {
            // Zero means unspecified: displayType "TEXT" with maxLength 0 stores 15, while
            // maxLength 40 stores 40 unchanged.
            if (maxLength == 0) {
                maxLength = 15;
            }
            configParam.setMaxLength(maxLength);
        }
        configParam.setValueType(valueType);
        configParam.setDefaultValue(defaultValue);
        configParam.setEditable(editable);
        configParam.setParamType(paramType);
        super.create(configParam);
        return configParam;
    }

    public Collection<IAConfigParam> findPluggableComponentParameters(
            String pluggableComponentId) {

        TypedQuery<IAConfigParam> query = getEntityManager().createNamedQuery(
                "IAConfigParam.findPluggableComponentParameters",
                IAConfigParam.class);
        query.setParameter("iAppId", pluggableComponentId);

        return query.getResultList();

    }

    public Collection<IAConfigParam> findNonSnippetConfigParameters(
            String pluggableComponentId) {

        TypedQuery<IAConfigParam> query = getEntityManager().createNamedQuery(
                "IAConfigParam.findNonSnippetConfigParameters",
                IAConfigParam.class);
        query.setParameter("iAppId", pluggableComponentId);

        return query.getResultList();

    }

    public Collection<IAConfigParam> findSnippetConfigParameters(
            String pluggableComponentId) {
        TypedQuery<IAConfigParam> query = getEntityManager().createNamedQuery(
                "IAConfigParam.findSnippetConfigParameters", IAConfigParam.class);
        query.setParameter("iAppId", pluggableComponentId);

        return query.getResultList();
    }
    
    public Collection<IAConfigParam> findGlobalConfigParameters(
            String pluggableComponentId) {
        final TypedQuery<IAConfigParam> query = getEntityManager().createNamedQuery(
                "IAConfigParam.findGlobalConfigParameters", IAConfigParam.class);
        query.setParameter("iAppId", pluggableComponentId);

        return query.getResultList();
    }

    /**
     * Shares its name with the list finder above but is an overload that returns one parameter,
     * picked by component id and name through the findByIdAndName query.
     */
    public IAConfigParam findSnippetConfigParameters(
            String pluggableComponentId, String paramName) {

        TypedQuery<IAConfigParam> query = getEntityManager().createNamedQuery(
                "IAConfigParam.findByIdAndName", IAConfigParam.class);
        query.setParameter("iAppId", pluggableComponentId);
        query.setParameter("name", paramName);

        // getSingleResult throws NoResultException when the component has no parameter with this
        // name, and NonUniqueResultException when it has more than one, so callers get an
        // exception rather than null.
        return query.getSingleResult();
    }

}

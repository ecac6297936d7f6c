package com.galroto.ctf.pluggable.repository;

import com.galroto.ctf.common.repository.BaseRepository;
import com.galroto.ctf.pluggable.model.IAConfigParam;
import com.jalvinex.sf.server.types.PluggableComponentKey;

import java.util.Collection;

/**
 * Deals with Configuration parameters, the parameters that are required to configure the integrated application.
 *
 */
public interface IAConfigParamRepo extends BaseRepository<IAConfigParam> {

    /**
     * Creates a configuration parameter object
     *
     * @param pcKey - {@link PluggableComponentKey}, key of the parent
     * @param parameterId - Parameter Id
     * @param parameterName - Parameter Name
     * @param description - Parameter Description
     * @param inputType - Input Type - TEXT | CHECKBOX | OPTIONS
     * @param defaultValue - Default Value
     * @param resultFormat - Result Format - STRING | URL |  EMAIL | INTEGER
     * @param sortOrder - Sort order of the parameters for display on the front end
     * @param isOptional - Denotes if the parameter is optional or not
     * @param modelXML - Denotes XML String of the class model
     * @return - Returns an Instance of {@link IAConfigParam}
     */
    IAConfigParam create(PluggableComponentKey pcKey, String parameterId, String parameterName, String description, String inputType, String defaultValue, int sortOrder, String resultFormat, boolean isOptional, String modelXML);
    
    /**
     * Fetches the configuration parameters for a given PCE
     *
     * @param pceId - The parent prefix id
     * @return - Returns a collection of {@link IAConfigParam}
     */
    Collection<IAConfigParam> findPluggableComponentParameters(String pceId);
    
    /**
     * Fetch parameters that are NOT snippets
     * 
     * @param pceId
     * @return - Returns a collection of {@link IAConfigParam}
     */
    Collection<IAConfigParam> findNonSnippetConfigParameters(String pceId);
    
    /**
     * Fetch parameters that are snippets
     * 
     * @param pceId
     * @return - Returns a collection of {@link IAConfigParam}
     */
    Collection<IAConfigParam> findSnippetConfigParameters(String pceId);
    
    /**
     * Fetch parameters that are global
     * 
     * @param pceId
     * @return - Returns a collection of {@link IAConfigParam}
     */
    Collection<IAConfigParam> findGlobalConfigParameters(String pceId);
    
    /**
     * Find a specific parameter
     * 
     * @param pceId
     * @param name
     * @return - Returns {@link IAConfigParam}
     */
    IAConfigParam findSnippetConfigParameters(String pceId, String name);
    
    /**
     * Deletes a given object
     * @param object
     */
    @Override
    void remove(IAConfigParam object);
}

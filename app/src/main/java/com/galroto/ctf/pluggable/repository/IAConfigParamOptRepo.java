package com.galroto.ctf.pluggable.repository;

import com.galroto.ctf.common.repository.BaseRepository;
import com.galroto.ctf.pluggable.model.IAConfigParamOption;
import com.jalvinex.sf.server.types.PluggableComponentParameterKey;

import java.util.Collection;

/**
 * Deals with the configuration parameter options of a PCE. Configuration parameter options  are the values that
 * options parameters take if they are mandatory.
 *
 */

public interface IAConfigParamOptRepo extends BaseRepository<IAConfigParamOption> {

    /**
     * Creates an instance of this object
     *
     * @param key - {@link PluggableComponentParameterKey}, the parent key of the object
     * @param label - The value of the option
     * @param value - The description of the value
     * @return - Returns an instance of {@link IAConfigParamOption}
     */
    IAConfigParamOption create(PluggableComponentParameterKey key, String label,
                                      String value) ;
    /**
     * Fetches the configuration param options associates with a parameter
     *
     * @param paramId - The parent parameter id
     * @return - Returns a collection of {@link IAConfigParamOption}
     */
    Collection<IAConfigParamOption> findPluggableComponentParameterValues(String paramId);

    /**
     * Deletes a given object
     * @param object - The configuration parameter option
     */
    @Override
    void remove(IAConfigParamOption object);
}

package com.galroto.ctf.pluggable.repository;

import com.galroto.ctf.pluggable.model.IAConfigSnippet;
import com.jalvinex.sf.server.types.PluggableComponentKey;
import com.jalvinex.sf.server.types.PluggableComponentParameterKey;

import java.util.Collection;

/**
 * Deals with Configuration Snippets.
 *
 */
public interface IAConfigSnippetRepo {
	
    /**
     * Create configuration snippet object
     * @param key - {@link PluggableComponentKey}, key of the parent
     * @param resultFormat - Result Format
     * @param snippetText - the text that has to be injected if the params have a particular value
     * @param parameterKey - If the parameter is defined, the parameter id that should exhibit this behavior.
     * @return - Returns an Instance of {@link IAConfigSnippet}
     */
    IAConfigSnippet create(PluggableComponentKey key, String resultFormat, String snippetText, PluggableComponentParameterKey parameterKey);
    
    
    /**
     * Find all snippets that use a specified component
     * @param pceId
     * @return - Returns a collection of {@link IAConfigSnippet}
     */
    Collection<IAConfigSnippet> findPluggableComponentSnippets(String pceId);
    

    /**
     * Deletes a given object
     * @param object
     */
    void remove(IAConfigSnippet object);
}

package com.galroto.ctf.pluggable.repository;

import com.galroto.ctf.common.repository.BaseRepository;
import com.galroto.ctf.pluggable.model.IntegratedApplication;
import com.jalvinex.sf.server.services.pluggable.PluggableComponentDO;
import com.jalvinex.sf.server.types.IntegratedAppCategoryKey;

import java.util.Collection;

/**
 * findByPluggableComponentUrl compares baseUrl exactly and returns one application. The prefix
 * lookup ignores case. The category lookup compares its argument with categoryId, and
 * findByPluggableComponentName compares name exactly.
 */
public interface IntegratedApplicationRepo extends BaseRepository<IntegratedApplication> {

    /**
     * It creates and returns a new application
     * @param component - The pluggable component that has to be created
     * @param category - The category that has to be assigned to this new application
     * @return - Returns a new instance of {@link IntegratedApplication}
     */
    IntegratedApplication create(PluggableComponentDO component, IntegratedAppCategoryKey category);

    /**
     * Returns the pluggable component for a given URL
     * @param url - The URl of the running application
     * @return Returns the first object of {@link IntegratedApplication} pertaining to that URL
     */
    IntegratedApplication findByPluggableComponentUrl(String url);

    /**
     * Returns a list of pluggable component for a given prefix
     * @param prefix - The prefix of the application
     * @return Returns a list of {@link IntegratedApplication} pertaining to that prefix
     */
    Collection<IntegratedApplication> findByPluggableComponentPrefix(String prefix);

    /**
     * Returns a list of pluggable component for a given name
     * @param name - The name of the application
     * @return Returns a collection of {@link IntegratedApplication} with that name
     */
    Collection<IntegratedApplication> findByPluggableComponentName(String name);

    /**
     * Returns a list of pluggable component for a given category
     * @param category - The name of the Category
     * @return Returns a collection of {@link IntegratedApplication} in that category
     */
    Collection<IntegratedApplication> findByPluggableComponentByCategory(String category);

}

package com.galroto.ctf.pluggable.repository;

import com.galroto.ctf.common.repository.BaseRepository;
import com.galroto.ctf.pluggable.model.IAMessageResource;
import com.jalvinex.sf.server.types.PluggableComponentKey;

import java.util.Collection;

/**
 * Message resources belonging to a pluggable component. findByPlugIdResourceKeyAndLocale returns a
 * single instance for one component id, resource name and language.
 * findMessageResourceStringsByIntegratedApplication returns all resources for that component.
 */
public interface IAMessageResourceRepo extends BaseRepository<IAMessageResource> {
    /**
     * Creates an instance of this object
     * @param plugKey - {@link PluggableComponentKey}, the pluggable component
     * @return - Returns an instance of {@link IAMessageResource}
     */
    IAMessageResource create(PluggableComponentKey plugKey, String locale, String key, String value);

    /**
     * Fetches the message resource for the pluggables mentioning the locale
     * @param id - Prim id for pluggable
     * @param lang - The locale for the resource strings
     * @return - Returns an instance of {@link IAMessageResource}
     */
    IAMessageResource findByPlugIdResourceKeyAndLocale(String id, String resourceName, String lang);

    /**
     * Fetches the message resource for the pluggables mentioning the locale
     * @param id - Prim id for pluggable
     * @return - Returns a collection of {@link IAMessageResource}
     */
    
    Collection<IAMessageResource> findMessageResourceStringsByIntegratedApplication(String id);
    /**
     * Deletes a given object
     * @param object
     */
    @Override
    void remove(IAMessageResource object);

}

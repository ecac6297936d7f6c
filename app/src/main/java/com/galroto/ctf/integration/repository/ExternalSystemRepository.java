package com.galroto.ctf.integration.repository;

import com.galroto.ctf.common.repository.BaseRepository;
import com.galroto.ctf.integration.model.ExternalSystem;

import java.util.List;

/**
 * Data access for ExternalSystems.
 *
 */
public interface ExternalSystemRepository extends BaseRepository<ExternalSystem> {
    /**
     * Create a new external system
     *
     * @param title
     * @param description
     * @param adapterName
     * @param adapterCategory
     * @return the created ExternalSystem
     */
    public ExternalSystem create(String title, String description, String adapterName, String adapterCategory);

    /**
     * Lists external systems
     *
     * @param adapterCategory
     *            - List external systems with specified adapter category or All external systems if adapterCategory is <code>null</code>
     * @return the list of external systems
     */
    public List<ExternalSystem> listExternalSystems(String adapterCategory);
}

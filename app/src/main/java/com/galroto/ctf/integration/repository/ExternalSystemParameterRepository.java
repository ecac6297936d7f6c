/*
 * Defines data access for external-system parameters on top of BaseRepository. Each lookup is
 * scoped by the owning ExternalSystem, and creation refuses a name that the system already holds.
 */
package com.galroto.ctf.integration.repository;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.repository.BaseRepository;
import com.galroto.ctf.integration.model.ExternalSystem;
import com.galroto.ctf.integration.model.ExternalSystemParameter;

import java.util.Collection;

/**
 * Data access for ExternalSystemParameters.
 *
 */
public interface ExternalSystemParameterRepository extends BaseRepository<ExternalSystemParameter> {
    /**
     * Throws ObjectAlreadyExistsException when the system already has a parameter with this name.
     */
    public ExternalSystemParameter create(ExternalSystem externalSystem, String name, String value) throws ObjectAlreadyExistsException;

    public ExternalSystemParameter findByName(ExternalSystem externalSystem, String name) throws NoSuchObjectException;

    /**
     * Returns a raw Collection. The implementation fills it with ExternalSystemParameter entities,
     * and it is empty when the system has none.
     */
    public Collection findByExternalSystem(ExternalSystem externalSystem);
}

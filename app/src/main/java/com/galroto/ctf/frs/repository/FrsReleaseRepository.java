package com.galroto.ctf.frs.repository;

import com.galroto.ctf.common.repository.BaseRepository;
import com.galroto.ctf.frs.model.FrsRelease;

/**
 * Repository for FrsRelease entities. Its create method assigns the ID and sets status and
 * maturity in one step.
 */
public interface FrsReleaseRepository extends BaseRepository<FrsRelease>
{
    
    /**
     * Creates a FrsRelease entity with a generated unique ID and the
     * specified status and maturity.
     * 
     * @param status FrsRelease's status
     * @param maturity Release maturity
     * @return the new FrsRelease entity with an assigned unique ID
     */
    FrsRelease create(String status, String maturity);
}

package com.galroto.ctf.frs.repository;

import com.galroto.ctf.common.repository.BaseRepository;
import com.galroto.ctf.frs.model.FrsPackage;

/**
 * Repository for FrsPackage entities. Its create method assigns the ID and sets status and
 * published flag in one step.
 */
public interface FrsPackageRepository extends BaseRepository<FrsPackage>
{
    
    /**
     * Creates a FrsPackage entity with a generated unique ID and the specified
     * status and published flag.
     * 
     * @param status Package's status
     * @param isPublished if true, package entity would be marked as published
     * @return the new FrsPackage entity with an assigned unique ID
     */
    FrsPackage create(String status, boolean isPublished);
}

package com.galroto.ctf.frs.repository;

import com.galroto.ctf.common.repository.BaseRepository;
import com.galroto.ctf.frs.model.FrsFile;

/**
 * Repository for FrsFile entities. Its create method assigns the ID itself, so callers never
 * supply one.
 */
public interface FrsFileRepository extends BaseRepository<FrsFile>
{
    
    /**
     * Creates a FrsFile entity with a generated unique ID and the specified
     * description, content id and status.
     * 
     * @param description FrsFile entity's description
     * @param contentId Id of FrsFile entity's content
     * @param status FrsFile entity's status
     * @return the new FrsFile entity with an assigned unique ID
     */
    FrsFile create(String description, String contentId, String status);
}

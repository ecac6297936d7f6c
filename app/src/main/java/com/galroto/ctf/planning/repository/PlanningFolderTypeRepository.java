/*
 * Declares repository operations for planning folder types: create, edit and remove a type, and
 * look one up by its name.
 */
package com.galroto.ctf.planning.repository;

import com.galroto.ctf.common.repository.BaseRepository;
import com.galroto.ctf.planning.model.PlanningFolderType;

public interface PlanningFolderTypeRepository extends BaseRepository<PlanningFolderType> {
    
    public void create(PlanningFolderType planningFolderType);
    
    public void edit(PlanningFolderType folderType);
    
    public void remove(PlanningFolderType folderType);

	PlanningFolderType findPfTypeByName(String pfTypeName);
}

package com.galroto.ctf.pluggable.repository;

import com.galroto.ctf.common.repository.BaseRepository;
import com.galroto.ctf.pluggable.model.ToolMapping;

import java.util.List;

/**
 * A mapping pairs a pluggable component id (id) with the id of the tool created for it (toolId).
 * findByIdOrToolId may match two different rows and is documented to return the first. deleteById
 * runs a bulk delete that skips the persistence context.
 */
public interface ToolMappingRepo extends BaseRepository<ToolMapping> {

    /**
     * Creates an instance of ToolMapping using the pluggableComponentId and the toolId
     *
     * @param id - The pluggableComponentId
     * @param toolId - The ID that was created on the tool creation based on the given pluggable component ID
     * @return - Returns an instance of {@link ToolMapping}
     */
    ToolMapping create(String id, String toolId);

    /**
     * Returns the first entry for a given tool mapping id
     *
     * @param toolMappingId
     * @return Returns an instance of {@link ToolMapping}
     */
    @Override
    ToolMapping findById(String toolMappingId);

    /**
     * Returns the instance of a given tool mapping when an id is given
     *
     * @param toolId
     * @return Returns an instance of {@link ToolMapping}
     */
    ToolMapping findByToolId(String toolId);

    /**
     * Returns the first entry matching either the given tool mapping id or the given tool id
     *
     * @param id
     * @param toolId
     * @return Returns an instance of {@link ToolMapping}
     */
    ToolMapping findByIdOrToolId(String id, String toolId);

    /**
     * Deletes the entry for a given tool mapping id
     *
     * @param id
     */
    void deleteById(String id);

    /**
     * Returns the list of entries corresponding to the given list of tool ids.
     *
     * @param toolIds
     * @return Returns a list of {@link ToolMapping}
     */
    List<ToolMapping> findByToolIds(List<String> toolIds);

}

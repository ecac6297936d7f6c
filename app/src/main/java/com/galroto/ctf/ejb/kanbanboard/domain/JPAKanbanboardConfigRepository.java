/*
 * Persists and queries kanban board configurations through JPA named queries. create builds a
 * whole object graph in memory: the board config, one backlog entry per tracker id, and one status
 * entry per KanbanStatusData, each with its own tracker-status mappings. Every child gets a
 * back-reference to its parent, and only then is the root handed to newJPAObject. Lookups that
 * expect one row turn NoResultException into a logged warning and a null return. Other query
 * failures propagate to the caller.
 */
package com.galroto.ctf.ejb.kanbanboard.domain;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.util.IterableAdapter;
import com.galroto.ctf.common.kanbanboard.KanbanStatusData;
import com.galroto.ctf.common.server.kanbanboard.domain.KanbanboardConfig;
import com.galroto.ctf.ejb.common.domain.JPARepository;
import com.galroto.ctf.server.kanbanboard.jpa.JPAKanbanboardBacklogConfig;
import com.galroto.ctf.server.kanbanboard.jpa.JPAKanbanboardConfig;
import com.galroto.ctf.server.kanbanboard.jpa.JPAKanbanboardStatusConfig;
import com.galroto.ctf.server.kanbanboard.jpa.JPAKanbanboardStatusMapping;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.enterprise.context.Dependent;
import javax.persistence.NoResultException;
import javax.persistence.TypedQuery;

@Dependent
public class JPAKanbanboardConfigRepository extends JPARepository implements KanbanboardConfigRepository{

    private static final Logger smLogger = Logger.getLogger(JPAKanbanboardConfigRepository.class);

    public JPAKanbanboardConfigRepository() {
    }

    @Override
    public KanbanboardConfig create(String projectId, String name, boolean isDefault, List<String> kanbanBacklogDetails,
                                    List<KanbanStatusData> kanbanStatusDetails, String currentUserId) {
        JPAKanbanboardConfig kanbanboardConfig = new JPAKanbanboardConfig();
        Set<JPAKanbanboardBacklogConfig> kanbanboardBacklogConfigs = new LinkedHashSet<>();
        List<JPAKanbanboardStatusConfig> kanbanboardStatusConfigs = new ArrayList<>();

        // One Date instance is reused, so the created and last-modified timestamps of a new board
        // are identical.
        Date date = new Date();

        kanbanboardConfig.setProjectId(projectId);
        kanbanboardConfig.setName(name);
        kanbanboardConfig.setIsDefault(isDefault);
        kanbanboardConfig.setCreatedById(currentUserId);
        kanbanboardConfig.setDateCreated(date);
        kanbanboardConfig.setLastModifiedById(currentUserId);
        // The version is always set to 99 on creation.
        kanbanboardConfig.setVersion(99);
        kanbanboardConfig.setDateLastModified(date);

        // There is no null check here, so kanbanBacklogDetails must be non-null. An empty list
        // yields a board with no backlog entries. The LinkedHashSet keeps the trackers in input
        // order.
        for (String trackerId : kanbanBacklogDetails) {
            JPAKanbanboardBacklogConfig kanbanboardBacklogConfig = new JPAKanbanboardBacklogConfig();
            kanbanboardBacklogConfig.setBacklogTrackerId(trackerId);
            kanbanboardBacklogConfig.setKanbanboardConfig(kanbanboardConfig);
            kanbanboardBacklogConfigs.add(kanbanboardBacklogConfig);
        }

        Set<JPAKanbanboardStatusMapping> kanbanboardStatusMappings = null;
        // A null status list is allowed and leaves the board with an empty status list.
        if (null != kanbanStatusDetails) {
            for (KanbanStatusData kanbanStatus : kanbanStatusDetails) {
                JPAKanbanboardStatusConfig kanbanboardStatusConfig = new JPAKanbanboardStatusConfig();
                kanbanboardStatusConfig.setName(kanbanStatus.getName());
                kanbanboardStatusConfig.setDescription(kanbanStatus.getDescription());
                kanbanboardStatusConfig.setIsCountWip(kanbanStatus.isCountWip());
                kanbanboardStatusConfig.setCountWipMin(kanbanStatus.getCountWipMin());
                kanbanboardStatusConfig.setCountWipMax(kanbanStatus.getCountWipMax());
                kanbanboardStatusConfigs.add(kanbanboardStatusConfig);
                kanbanboardStatusConfig.setKanbanboardConfig(kanbanboardConfig);

                // A status whose tracker list is null or empty gets no mapping set assigned at
                // all.
                if(null != kanbanStatus.getTrackerStatusList() && !kanbanStatus.getTrackerStatusList().isEmpty()) {
                    // A fresh set is created for each status, so statuses never share mappings
                    // even though the variable is declared outside the loop.
                    kanbanboardStatusMappings = new LinkedHashSet<>();
                    for(String trackerStatus : kanbanStatus.getTrackerStatusList()) {
                        JPAKanbanboardStatusMapping kanbanboardStatusMapping = new JPAKanbanboardStatusMapping();
                        kanbanboardStatusMapping.setTrackerStatusId(trackerStatus);
                        kanbanboardStatusMapping.setKanbanboardStatusConfig(kanbanboardStatusConfig);
                        kanbanboardStatusMappings.add(kanbanboardStatusMapping);
                    }
                    kanbanboardStatusConfig.setKanbanboardStatusMapping(kanbanboardStatusMappings);
                }

            }
        }
        kanbanboardConfig.setKanbanboardBacklogConfig(kanbanboardBacklogConfigs);
        kanbanboardConfig.setKanbanboardStatusConfig(kanbanboardStatusConfigs);
        // The root is persisted only after both child collections are attached, so the whole graph
        // is present at that moment.
        newJPAObject(kanbanboardConfig);
        return kanbanboardConfig;
    }
    
    @Override
    public KanbanboardConfig findKanbanboardConfig(int boardConfigId) {

        TypedQuery<JPAKanbanboardConfig> query = this.getEntityManager()
                                .createNamedQuery("findByKanbanboardConfig",JPAKanbanboardConfig.class);

        query.setParameter("boardConfigId", boardConfigId);
	try {
            // getSingleResult throws NoResultException when no row matches, which is handled
            // below. Other failures, such as NonUniqueResultException, are not caught.
            return query.getSingleResult();
	} catch (NoResultException e) {
            smLogger.warn("No matching kanban board configuration found for boardConfigId:" + boardConfigId);
            return null;
	}
    }
    
    @Override
    public Iterable<KanbanboardConfig> findAllKanbanBoardConfigs(String projectId){
        TypedQuery<JPAKanbanboardConfig> query = this.getEntityManager()
                                .createNamedQuery("findByProjectId",JPAKanbanboardConfig.class);
        query.setParameter("projectId", projectId);
        
        // The raw IterableAdapter wraps the result list so it can be returned as Iterable of the
        // interface type.
        return new IterableAdapter(query.getResultList());
    }
    
    @Override
    public KanbanboardConfig findDefaultKanbanboardConfig(String projectId) {
        TypedQuery<JPAKanbanboardConfig> query = this.getEntityManager()
                                .createNamedQuery("findDefaultByProjectId",JPAKanbanboardConfig.class);

        query.setParameter("projectId", projectId);

        try {
            // If a project has no default board, the caller gets null rather than an exception.
            return query.getSingleResult();
        } catch (NoResultException e) {
            smLogger.warn("No default kanban board configuration found for projectId:" + projectId);
                return null;
        }
    }
    
    @Override
    public void remove(KanbanboardConfig config) {
        // The cast means only a JPAKanbanboardConfig can be removed. Any other KanbanboardConfig
        // implementation throws ClassCastException.
        removeJPAObject((JPAKanbanboardConfig)config);
    }
    
    @Override
    public List<String> findAllBoardNames(String projectId, int boardConfigId){
        // Both projectId and boardConfigId are bound, and the named query decides how
        // boardConfigId filters the names.
        TypedQuery<String> query = getEntityManager().createNamedQuery("findAllBoardNames", String.class);
        query.setParameter("projectId", projectId);
        query.setParameter("boardConfigId", boardConfigId);

        return query.getResultList();
    }

    @Override
    public int getKanbanBoardCount(String projectId) {
        // The count is read as Number because JPQL COUNT yields a Long. intValue then narrows it
        // to int.
        Number count = (Number) getEntityManager().createNamedQuery("findKanbanBoardCountByProjectId")
                            .setParameter("projectId", projectId).getSingleResult();
        return count.intValue();
    }
}

package com.galroto.ctf.monitoring.repository;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.repository.BaseRepository;
import com.galroto.ctf.monitoring.model.MonitoringTemplateLink;
import com.jalvinex.sf.server.types.MessagingTemplateKey;

import java.util.Collection;

/**
 * Links messaging templates to an event operation, target type and event data. findByEventData and
 * findByExactEventData take the same arguments. Only the second is documented as matching
 * eventData exactly, so callers that need an exact match should use it.
 */
public interface MonitoringTemplateLinkRepository extends BaseRepository<MonitoringTemplateLink> {

    /**
     * Create a monitoring templateKey
     * 
     * @param templateKey
     * @param eventOperation
     * @param eventTargetType
     * @param eventData
     * @return
     */
    MonitoringTemplateLink create(MessagingTemplateKey templateKey, String eventOperation, String eventTargetType,
            String eventData);

    /**
     * Find monitoring templateLinks by eventData
     * 
     * @param eventOperation
     * @param eventData
     * @return
     * @throws NoSuchObjectException
     */
    Collection<MonitoringTemplateLink> findByEventData(String eventOperation, String eventData)
            throws NoSuchObjectException;

    /**
     * Find monitoring templateLinks by exact match on eventData.
     * 
     * @param eventOperation
     * @param eventData
     * @return
     * @throws NoSuchObjectException
     */
    Collection<MonitoringTemplateLink> findByExactEventData(String eventOperation, String eventData)
            throws NoSuchObjectException;

    /**
     * Remove the MonitoringTemplateLink
     * 
     * @param subscription
     */
    @Override
    void remove(MonitoringTemplateLink subscription);
}

/*
 * Creates links that tie a messaging template key to an event operation and category, and finds
 * links by those two values through named queries. create stamps a shared creation and
 * modification date, the starting version and a cleared deleted flag, calls the base create, and
 * then sets the creator fields. The two finders bind the same parameters but run different named
 * queries and build different not-found messages.
 */
package com.galroto.ctf.monitoring.repository.impl;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.galroto.ctf.monitoring.model.MonitoringSubscription;
import com.galroto.ctf.monitoring.model.MonitoringTemplateLink;
import com.galroto.ctf.monitoring.repository.MonitoringTemplateLinkRepository;
import com.jalvinex.sf.server.types.MessagingTemplateKey;

import java.util.Collection;
import java.util.Date;

import javax.enterprise.context.Dependent;
import javax.persistence.NoResultException;
import javax.persistence.TypedQuery;

@Dependent
public class MonitoringTemplateLinkRepositoryImpl extends BaseRepositoryImpl<MonitoringTemplateLink>
        implements MonitoringTemplateLinkRepository {
    /**
     * Messages from this class are logged under the MonitoringSubscription logger, so the logging
     * configuration for that category controls them.
     */
    private static final Logger smLogger = Logger.getLogger(MonitoringSubscription.class);

    public static final int TEMPLATE_LINK_STARTING_VERSION = 1;

    public MonitoringTemplateLinkRepositoryImpl() {
        super(MonitoringTemplateLink.class);
    }

    @Override
    public MonitoringTemplateLink create(MessagingTemplateKey templateKey, String eventOperation, String eventCategory,
            String createdByUserId) {
        // No id is assigned here; the debug message reads whatever getId returns after
        // super.create.
        MonitoringTemplateLink monitoringTemplateLink = new MonitoringTemplateLink();

        // set all initial field values
        monitoringTemplateLink.setEventOperation(eventOperation);
        monitoringTemplateLink.setEventCategory(eventCategory);
        // templateKey is dereferenced, so a null key throws NullPointerException before anything
        // is persisted; only its GUID is kept.
        monitoringTemplateLink.setTemplateId(templateKey.getGuid());

        // now will be the same for all the date columns
        Date now = getCurrentDate();
        monitoringTemplateLink.setDateCreated(now);
        monitoringTemplateLink.setDateLastModified(now);
        monitoringTemplateLink.setVersion(TEMPLATE_LINK_STARTING_VERSION);
        monitoringTemplateLink.setDeleted(false);

        super.create(monitoringTemplateLink);
        if (smLogger.isDebugEnabled()) {
            smLogger.debug("Creates MonitoringTemplateLink : " + monitoringTemplateLink.getId() + ", "
                    + eventOperation + ", " + eventCategory);
        }

        // Both the creator and the last modifier become createdByUserId, and both are set only
        // after super.create has returned.
        monitoringTemplateLink.setCreatedBy(createdByUserId);
        monitoringTemplateLink.setLastModifiedBy(createdByUserId);

        return monitoringTemplateLink;

    }

    @Override
    public Collection<MonitoringTemplateLink> findByEventData(String eventOperation, String eventCategory)
            throws NoSuchObjectException {
        TypedQuery<MonitoringTemplateLink> query = getEntityManager().createNamedQuery(
                "MonitoringTemplateLink.findByEventData", MonitoringTemplateLink.class);
        query.setParameter("eventOperation", eventOperation);
        query.setParameter("eventCategory", eventCategory);
        try {
            // Returns every link that the named query matches for both values, possibly none.
            return query.getResultList();
        } catch (NoResultException e) {
            throw new NoSuchObjectException("eventCategory : " + eventCategory + "eventOperation : ");
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.galroto.ctf.monitoring.repository.MonitoringTemplateLinkRepository
     * # findByExactEventData(java.lang.String, java.lang.String)
     */
    @Override
    public Collection<MonitoringTemplateLink> findByExactEventData(String eventOperation, String eventCategory)
            throws NoSuchObjectException {
        TypedQuery<MonitoringTemplateLink> query = getEntityManager().createNamedQuery(
                "MonitoringTemplateLink.findByExactEventData", MonitoringTemplateLink.class);
        query.setParameter("eventOperation", eventOperation);
        query.setParameter("eventCategory", eventCategory);
        try {
            // Binds the same values as findByEventData but runs the findByExactEventData named
            // query; its message also includes the operation.
            return query.getResultList();
        } catch (NoResultException e) {
            throw new NoSuchObjectException("eventCategory : " + eventCategory + "eventOperation : " + eventOperation);
        }
    }
}

/*
 * JPA repository for MessagingTemplate on BaseRepositoryImpl. create copies the caller's fields
 * onto a new template, adds audit data taken from the creating user and persists it.
 * findByNameAndLocale resolves exactly one template for a name and locale pair and reports a miss
 * as NoSuchObjectException.
 */
package com.galroto.ctf.messaging.repository.impl;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.galroto.ctf.messaging.model.MessagingTemplate;
import com.galroto.ctf.messaging.repository.MessagingTemplateRepository;
import com.jalvinex.sf.server.services.user.UserDO;

import java.util.Date;

import javax.enterprise.context.Dependent;
import javax.persistence.NoResultException;
import javax.persistence.TypedQuery;

@Dependent
public class MessagingTemplateRepositoryImpl extends
        BaseRepositoryImpl<MessagingTemplate> implements
        MessagingTemplateRepository {

    public MessagingTemplateRepositoryImpl() {
        super(MessagingTemplate.class);
    }
    
    @Override
    public MessagingTemplate create(String name, String locale,
            String description, String titleTemplate, String bodyTemplate, UserDO createdBy,
            boolean canBeHidden) {
    	MessagingTemplate msgTemplate = new MessagingTemplate();
    	msgTemplate.setName(name);
    	msgTemplate.setLocale(locale);
    	msgTemplate.setDescription(description);
    	msgTemplate.setTitleTemplate(titleTemplate);
    	msgTemplate.setBodyTemplate(bodyTemplate);
    	msgTemplate.setCanBeHidden(canBeHidden);
        Date now = getCurrentDate();
        msgTemplate.setDateCreated(now);
        msgTemplate.setDateLastModified(now);
        msgTemplate.setVersion(100);
        msgTemplate.setDeleted(false);
        // A null createdBy leaves both user ids null; otherwise the GUID of the user's id is
        // stored as creator and last modifier.
        String userId = createdBy == null ? null : createdBy.getId().getGuid();
        msgTemplate.setCreatedBy(userId);
        msgTemplate.setLastModifiedBy(userId);
        super.create(msgTemplate);
        return msgTemplate;
    }

    @Override
    public MessagingTemplate findByNameAndLocale(String name, String locale)
            throws NoSuchObjectException {
        // Built with the base class's createNamedQueryWithCache, not with
        // getEntityManager().createNamedQuery as the other finders here are.
        TypedQuery<MessagingTemplate> query = createNamedQueryWithCache(
            "MessagingTemplate.findByNameAndLocale",
            MessagingTemplate.class);
        query.setParameter("name", name);
        query.setParameter("locale", locale);
        try {
        	// More than one template with the same name and locale raises
        	// NonUniqueResultException, which is not caught here.
        	MessagingTemplate msgTemplate = query.getSingleResult();
        return msgTemplate;
        } catch ( NoResultException e) {
            throw new NoSuchObjectException("No Messaging Templates found");
        }
    }

}

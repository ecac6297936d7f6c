/*
 * Contract for messaging templates: create one with its title and body templates and creator, and
 * look one up by name together with locale.
 */
package com.galroto.ctf.messaging.repository;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.repository.BaseRepository;
import com.galroto.ctf.messaging.model.MessagingTemplate;
import com.jalvinex.sf.server.services.user.UserDO;

public interface MessagingTemplateRepository extends BaseRepository<MessagingTemplate> {
    
	MessagingTemplate create(String name, String locale, String description, String titleTemplate,
			String bodyTemplate, UserDO createdBy, boolean canBeHidden);
	/**
	 * Throws NoSuchObjectException when no template has this name and locale, rather than
	 * returning null.
	 */
	MessagingTemplate findByNameAndLocale(String name, String locale) throws NoSuchObjectException;
	
	


}

/*
 * Manages named, localised messaging templates kept in the repository, including the
 * broadcast-message templates, which always use locale "en". Broadcast methods find a template by
 * name, then create it, edit it or blank it, and write an audit entry keyed by the template id. A
 * lookup by name and Locale builds a language or language_country suffix, tries the stored
 * template, and otherwise falls back to the application registry, storing a non-English registry
 * template on first use. Lookups by key treat soft-deleted templates as missing, and results are
 * copied into MessagingTemplateDO objects. With no active session, creation runs as the "admin"
 * user after making it the current user.
 */
package com.galroto.ctf.messaging.ejb.impl;

import com.galroto.ctf.applicationregistry.service.ApplicationRegistryService;
import com.galroto.ctf.auditing.service.AuditingService;
import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.messaging.model.MessagingTemplate;
import com.galroto.ctf.messaging.repository.MessagingTemplateRepository;
import com.galroto.ctf.user.service.UserService;
import com.jalvinex.sf.common.user.UserDataConverter;
import com.jalvinex.sf.server.common.util.TfKeyGenerator;
import com.jalvinex.sf.server.services.auditing.AuditChange;
import com.jalvinex.sf.server.services.auditing.AuditChangeStatus;
import com.jalvinex.sf.server.services.auditing.AuditingPropertyType;
import com.jalvinex.sf.server.services.authentication.NoActiveSessionException;
import com.jalvinex.sf.server.services.messaging.MessagingTemplateDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.MessagingTemplateKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;

import javax.ejb.EJB;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;

/**
 * Helper Bean that contains methods to support the messaging template functionality.
 */
@Dependent
public class MessagingTemplateHelperBean {
	@Inject
	private MessagingTemplateRepository msgTemplateRepo;
	
	/**
	 * Supplies the creating or modifying user; when no session exists, "admin" is installed here
	 * as the current user.
	 */
	@EJB
	private AuthenticationService authenticationService;
	
	@EJB
	private UserService userService;
	
	@EJB
	private AuditingService auditingService;
	
	/**
	 * Source of default template data when no stored template matches a name and locale.
	 */
	@EJB
	private ApplicationRegistryService appRegistryService;
	
	/**
	 * Updates the "en" template with this name if it exists, otherwise creates one with no title
	 * or body templates; either way an audit entry records the new message.
	 */
	public void storeBroadcastMessage(String name, String message, Boolean canBeHidden)
	{
        MessagingTemplate msgTemplate;
        
		//Check if template with the name exist or not.
        try {
        	msgTemplate = msgTemplateRepo.findByNameAndLocale(name,"en");
        	msgTemplate.setDescription(message);
            msgTemplate.setCanBeHidden(canBeHidden);
            // Drops the milliseconds from the timestamp, so 1234567 ms becomes 1234000 ms.
            msgTemplate.setDateLastModified(new Date((System.currentTimeMillis()/1000)*1000));
        }catch(NoSuchObjectException e){
  			MessagingTemplateKey templateKey = TfKeyGenerator
                .generateOldWay(MessagingTemplateKey.class);
        	// getCurrentUser may switch the session's current user to "admin" as a side effect.
        	msgTemplate = msgTemplateRepo.create(name, "en", message, null,null,getCurrentUser(), canBeHidden);
        }
        
        //Add an audit trail
  		AuditChange auditChange =
			new AuditChange(
				"broadcastMessageAdded",
				AuditingPropertyType.STRING,
				null,
				message);
		// The audit change has no old value, even when an existing message was overwritten.
		Collection auditChanges = new ArrayList();
		auditChanges.add(auditChange);
		auditingService.createAuditEntry(new MessagingTemplateKey(msgTemplate.getId()), "addBroadcastMessage",
												auditChanges, null, AuditChangeStatus.SET);
	}
	
	/**
	 * Gets the UserDO for the current user. 
	 * If a current user is not found then fall back on the admin user
	 */
	private UserDO getCurrentUser()
	{
		User currentUser = null;
		User userData = null;
		try {
            // Re-reading the current user after setCurrentUserPOJO yields the admin user; an
            // unknown "admin" username is wrapped in SfSystemException.
            currentUser = authenticationService.getCurrentUserPOJO();
		} catch (NoActiveSessionException noex) {
			try {
                userData = userService.getUserPOJOUsingCache("admin");
    			authenticationService.setCurrentUserPOJO(userData);
            } catch (InvalidUsernameException e) {
				throw new SfSystemException(e);
			}
			currentUser = authenticationService.getCurrentUserPOJO();
        }
		return UserDataConverter.convertToUserDO(currentUser, false, false);
	}

	/**
	 * Does nothing when no "en" template has this name; otherwise empties its description rather
	 * than deleting the template.
	 */
	public void removeBroadcastMessage(String name)
	{
        MessagingTemplate msgTemplate;
        String message = null;
		//Check if template with the name exist or not.
        try {
        	msgTemplate = msgTemplateRepo.findByNameAndLocale(name, "en");
        }catch(NoSuchObjectException e){
        	return;
        }
       	// The old text is captured before blanking so the audit entry can record it as the
       	// previous value.
       	message = msgTemplate.getDescription();
       	msgTemplate.setDescription("");
        
		AuditChange auditChange =
			new AuditChange(
				"broadcastMessageRemoved",
				AuditingPropertyType.STRING,
				message,
				null);
		Collection auditChanges = new ArrayList();
		auditChanges.add(auditChange);
		auditingService.createAuditEntry(new MessagingTemplateKey(msgTemplate.getId()), "removeBroadcastMessage",
											auditChanges, null, AuditChangeStatus.SET);
	}

    /**
     * Returns null rather than throwing when no "en" template has this name.
     */
    public MessagingTemplateDO getBroadcastMessageTemplateDO(String name)
	{
    	MessagingTemplate msgTemplate = null;
    	MessagingTemplateDO msgTemplateDO = null;
    	
        try {
        	msgTemplate = msgTemplateRepo.findByNameAndLocale(name,"en");
        }catch(NoSuchObjectException e){
        	return msgTemplateDO;
        }
    	return getMessagingTemplateData(msgTemplate);
	}
    
    /**
     * Returns null both when the template is missing and when its stored flag is null, so callers
     * cannot tell these apart.
     */
    public Boolean getBroadcastMessageCanBeHidden(String name)
   	{
       	MessagingTemplate msgTemplate = null;
       	Boolean canBeHidden = null;
       	
           try {
           	msgTemplate = msgTemplateRepo.findByNameAndLocale(name,"en");
           }catch(NoSuchObjectException e){
           	return canBeHidden;
           }
           canBeHidden = msgTemplate.getCanBeHidden();
    	return canBeHidden;
   	}
	
	/**
	 * Fails with ObjectAlreadyExistsException if the name and locale pair is already stored; an
	 * empty locale defaults to "en" before the check.
	 */
	public MessagingTemplateDO createMessagingTemplate(
            String name,
            String locale,
            String description,
            String titleTemplate,
            String bodyTemplate, 
            Boolean canBeHidden) throws ObjectAlreadyExistsException
    {
 		if (StringUtil.isEmpty(locale))
		{
			locale = "en";
		}
        try
        {
        	msgTemplateRepo.findByNameAndLocale(name, locale);
        	// Only NoSuchObjectException is caught below, so this exception reaches the caller.
        	throw new ObjectAlreadyExistsException(name);
        }catch(NoSuchObjectException e){
   			MessagingTemplateKey templateKey = TfKeyGenerator
                .generateOldWay(MessagingTemplateKey.class);
            UserDO currentUser = null;
			User userData = null;
			try {
                // Same admin fallback as getCurrentUser, but this reads the UserDO form directly.
                currentUser = authenticationService.getCurrentUser();
            } catch (NoActiveSessionException e1) {
				try {
                    userData = userService.getUserPOJOUsingCache("admin");
                    authenticationService.setCurrentUserPOJO(userData);
                } catch (InvalidUsernameException e2) {
					throw new SfSystemException(e2);
                }
				currentUser = authenticationService.getCurrentUser();
            }

        	MessagingTemplate msgTemplate = msgTemplateRepo.create(name, locale, description,
        							titleTemplate, bodyTemplate, currentUser, canBeHidden);
        	
        	return getMessagingTemplateData(msgTemplate);
        }
    }

	/**
	 * Delete the Messaging Template from the database.
	 */
	public void deleteMessagingTemplate(MessagingTemplateKey templateKey)throws NoSuchObjectException
	{
        //retrieve the domain object
        MessagingTemplate msgTemplate = getMessagingTemplate(templateKey);

        //delete the messagingtemplate
        msgTemplateRepo.delete(authenticationService.getCurrentUser(), msgTemplate);
	}

	/**
	 * Fetches the messagingtemplate associated with the
	 * specified templateKey
	 */
	private MessagingTemplate getMessagingTemplate(MessagingTemplateKey templateKey)throws NoSuchObjectException
	{
		MessagingTemplate template = null;
        template = msgTemplateRepo.findById(templateKey.getGuid());
        // Soft-deleted templates are reported as missing, so the key-based get, set and delete
        // methods all reject them.
        if(template.getDeleted())
        {
            throw new NoSuchObjectException(templateKey.getGuid());
        }
        return template;
	}
	
	/**
	 * Copies every DO field from the entity; the key is rebuilt from the entity's id.
	 */
	private void copyTemplateData(MessagingTemplateDO templateDO, MessagingTemplate msgTemplate)
	{
        templateDO.setId(new MessagingTemplateKey(msgTemplate.getId()));
		templateDO.setName(msgTemplate.getName());
		templateDO.setLocale(msgTemplate.getLocale());
		templateDO.setDescription(msgTemplate.getDescription());
		templateDO.setTitleTemplate(msgTemplate.getTitleTemplate());
		templateDO.setBodyTemplate(msgTemplate.getBodyTemplate());
		templateDO.setVersion(msgTemplate.getVersion());
		templateDO.setCanBeHidden(msgTemplate.getCanBeHidden());
		templateDO.setLastModifiedDate(msgTemplate.getDateLastModified());
	}

	/**
	 * Get a DO representing the messagingtemplate
	 */
	public MessagingTemplateDO getMessagingTemplateData(MessagingTemplate msgTemplate)
	{
        MessagingTemplateDO templateDO = new MessagingTemplateDO();
		copyTemplateData(templateDO, msgTemplate);
        return templateDO;
	}
	
	/**
	 * Get a DO for the named template in the given locale, falling back on the
	 * application registry when no stored template matches.
	 */
	public MessagingTemplateDO getMessagingTemplateData(String templateName, Locale locale)throws NoSuchObjectException
	{
        // Suffix examples: null locale gives "en", Locale("de") gives "de", and Locale("fr", "CA")
        // gives "fr_CA".
        String language = "";
        String country = "";
        
        if (locale == null)
        {
			language = "en";
        }
        else
        {
	        language = locale.getLanguage();
	        country = locale.getCountry();
        }
        String localeSuffix = language;

        if (!StringUtil.isEmpty(country))
        {
        	localeSuffix += "_" + country;
        }
                
        MessagingTemplateDO templateDO = null;
        
        String defaultLocaleString = "_en";
        // When the suffix is exactly "_en", the lookup has no catch, so a missing template raises
        // NoSuchObjectException instead of reaching the registry fallback.
        if (defaultLocaleString.equals(localeSuffix)) 
		{
            MessagingTemplate template = msgTemplateRepo.findByNameAndLocale(templateName, localeSuffix);
            templateDO = new MessagingTemplateDO();
            copyTemplateData(templateDO, template);
        	return templateDO;
        }
        try {
            MessagingTemplate template = msgTemplateRepo.findByNameAndLocale(templateName, localeSuffix);
            templateDO = new MessagingTemplateDO();
            copyTemplateData(templateDO, template);
        	return templateDO;        	
        } catch (NoSuchObjectException e) 
		{	
			// The registry is asked with the original Locale, and may answer with a template in a
			// different locale, such as the English default.
			MessagingTemplateDO registryTemplateDO = appRegistryService.getMessagingTemplateData(templateName, locale );
			
			// Registry templates in "en" are returned as they are and never stored.
			if (!registryTemplateDO.getLocale().equals("en")) 
			{
	            try 
				{
	                // If a stored template already exists for the registry's name and locale, the
	                // registry DO is returned, not the stored one.
	                msgTemplateRepo.findByNameAndLocale(registryTemplateDO.getName(), registryTemplateDO.getLocale());
	                return registryTemplateDO;
	            } catch (NoSuchObjectException finalEx2) {	            	
		            try 
					{
		            	// Stores the registry template so later lookups for that suffix find it
		            	// directly; a clash at this point is wrapped in SfSystemException.
		            	templateDO = createMessagingTemplate(registryTemplateDO.getName(), registryTemplateDO.getLocale(), 
							registryTemplateDO.getDescription(), registryTemplateDO.getTitleTemplate(),
							registryTemplateDO.getBodyTemplate(), registryTemplateDO.getCanBeHidden());
		            	return templateDO;
		            } catch (ObjectAlreadyExistsException finalEx3) {
	            		throw new SfSystemException(finalEx3);	
		            } 
	            } 
			}
			
			return registryTemplateDO;	            			
        }
	}

	/**
	 * Get a DO representing the messagingtemplate
	 */
	public MessagingTemplateDO getMessagingTemplateData(MessagingTemplateKey templateKey)throws NoSuchObjectException
	{
		// Goes through getMessagingTemplate, so a deleted template raises NoSuchObjectException.
		MessagingTemplate template = getMessagingTemplate(templateKey);
        MessagingTemplateDO templateDO = new MessagingTemplateDO();
        copyTemplateData(templateDO, template);
        return templateDO;
	}
	
	/**
	 * Set the messagingtemplate data from the DO
	 */
	public void setMessagingTemplateData(final MessagingTemplateDO templateDO)throws VersionMismatchException, NoSuchObjectException
	{
        // Loads the live template by the DO's key; deleted ones fail here before any field is
        // changed.
        MessagingTemplate template = getMessagingTemplate(templateDO.key());
		template.setName(templateDO.getName());
		template.setLocale(templateDO.getLocale());
        template.setDescription(templateDO.getDescription());
        template.setTitleTemplate(templateDO.getTitleTemplate());
        template.setBodyTemplate(templateDO.getBodyTemplate());
        template.setCanBeHidden(templateDO.getCanBeHidden());
        // The DO's version is passed with the current user, and the method declares
        // VersionMismatchException, so a version check may reject the update here.
        msgTemplateRepo.touch(authenticationService.getCurrentUser(), templateDO.getVersion(), template);
	}
}

package com.jalvinex.sf.server.apps.sfmain.messaging;

import com.galroto.ctf.base.logging.Logger;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * TemplateList class maintains
 * 			a transient cache for holding data temporarily while application is running
 *
 */
public class TemplateList {
	
	/**
	 * A key in the subject map marks a template as cached; the body map is read based on that.
	 */
	protected static Map smCacheSubject = Collections.synchronizedMap(new HashMap());
    protected static Map smBodyCache = Collections.synchronizedMap(new HashMap());
	private static final Logger smLogger = Logger.getLogger(TemplateList.class);
    
	/**
	 * 
	 * private constructor
	 */
	private TemplateList() {	}	
	
	/**
	 * Registers the subject
	 * @param templateName
	 * @param subjectContents
	 */
	public static void registerSubject(String templateName , String subjectContents) {
		smCacheSubject.put(templateName , subjectContents);
	}
    	
	/**
	 * Registers the body contents
	 * @param templateName
	 * @param bodyContents
	 */
	public static void registerBody(String templateName , String bodyContents) {
		smBodyCache.put(templateName , bodyContents);
	}
	
	/** Removes the contents of templateName
	 * 
	 * @param templateName
	 */
	public static void removeAll(String templateName) {
        // Both entries are removed together, and only when a subject is cached.
        if(smCacheSubject.containsKey(templateName)) {
        	smCacheSubject.remove(templateName);
        	smBodyCache.remove(templateName);
        }
	}
    
	/**
	 * Returns the value of subjectContents
	 *
 	 * @param templateName
	 * @return subjectContents
	 */
	public static String getSubjectTemplate(String templateName) {
		String subjectContents = null;
        try {
	        // On a miss the file is loaded. If it cannot be parsed, null is returned and every
	        // later call retries the file.
	        if(smCacheSubject.containsKey(templateName)) {
	        	subjectContents = (String)smCacheSubject.get(templateName);
	        }
	        else {
	        	TemplateFileLoader.setFileContents(templateName);
	    		subjectContents = (String)smCacheSubject.get(templateName);
	        }
        }
        catch(NullPointerException npe) {
        	smLogger.info("Exception caught" , npe);
        	return null;
        }
		return subjectContents;
	}
	
	/**
	 * Returns the bodyContents
	 * 
	 * @param templateName
	 * @return bodyContents
	 */
	public static String getBodyTemplate(String templateName) {
		String bodyContents = null;
        try {
	        // Presence is checked in the subject map, not the body map, keeping both getters
	        // consistent.
	        if(smCacheSubject.containsKey(templateName)) {
	        	bodyContents = (String)smBodyCache.get(templateName);
	        }
	        else {
	        	TemplateFileLoader.setFileContents(templateName);
	    		bodyContents = (String)smBodyCache.get(templateName);
	        }
        }
        catch(NullPointerException npe) {
        	smLogger.info("Exception caught" , npe);
        	return null;
        }
		return bodyContents;
	}
 }

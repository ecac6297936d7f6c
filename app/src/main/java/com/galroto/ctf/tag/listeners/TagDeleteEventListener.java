package com.galroto.ctf.tag.listeners;

import com.galroto.ctf.auditing.service.AuditingService;
import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.server.tag.domain.Tag;
import com.galroto.ctf.common.util.TransactionUtil;
import com.galroto.ctf.ejb.tag.TagHelper;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.auditing.AuditChange;
import com.jalvinex.sf.server.services.auditing.AuditChangeStatus;
import com.jalvinex.sf.server.services.auditing.AuditingPropertyType;
import com.jalvinex.sf.server.services.event.TagDeleteEvent;
import com.jalvinex.sf.server.services.event2.Event2;
import com.jalvinex.sf.server.services.event2.SynchronousEvent2Listener;
import com.jalvinex.sf.server.types.SfKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Event2 listener for Tag delete event. When a Tag gets deleted,
 * this listener finds all those artifacts/documents where the deleted Tag 
 * is mapped and removes it and generates audit for the change.
 *
 */
public class TagDeleteEventListener implements SynchronousEvent2Listener {

	private static Logger smLogger = Logger.getLogger(TagDeleteEventListener.class);

	/**
	 * All work runs in a system user transaction. The finally block clears that context even when
	 * a lookup or audit call throws.
	 */
	public void notifySynchronousEvent(SfKey id, Event2 event) throws SfApplicationException {
		TransactionUtil.createSystemUserTransaction();
		try {
			if (event != null && event instanceof TagDeleteEvent) {
				TagDeleteEvent tagEvent = (TagDeleteEvent) event;
				
				// get the Delete event Tag
				Tag tag = (Tag) tagEvent.getProperty("Deleted_Tag");
				
				// get the audit service
				AuditingService auditingService = ServiceUtil.getAuditingService();
				
				// get the TagHelperBean EJB bean from local context
				TagHelper tagHelper = 
						(TagHelper) Event2.lookupService("java:app/tag/TagHelperBean!com.galroto.ctf.ejb.tag.TagHelper");
				
				// get all those artifacts which contain the deleted tag.
				// the map contains the artifact-id as key and a list of the 
				// tags mapped to this artifact.
				Map<String, List<String>> artifactTagMap = 
						tagHelper.findArtifactTagsByMappedTagId(tag.getId());
				// Both maps must be read before deleteAllTagMappingsByTagId runs, because the
				// lookups go through the very mappings that call removes.
				Map<String, List<String>> documentTagMap =
						tagHelper.findDocumentTagsByMappedTagId(tag.getId());
				
				// remove all mappings
				tagHelper.deleteAllTagMappingsByTagId(tag.getId());
				
				// generate the audit entry for tag deletion
				AuditChange tagDelAudit = 
						new AuditChange("$delete", 
										false, 
										AuditingPropertyType.TAG_TYPE, 
										tag.getId(), tag.getId(), false, 
										null, null, false);
				// The tag's own "delete" audit is written before the per-object "tags" audits,
				// with no user session keys.
				auditingService.createAuditEntry(tag.getId(), 
						"delete", 
						tagDelAudit, AuditChangeStatus.SET, 
						new UserSessionKey[0]);
				
				List<AuditChange> artifactacs = new ArrayList<AuditChange>();
				
				// Each time a tag gets deleted then for each object in the 
				// below map, audit an entry for that object with "tags" property name
				if (artifactTagMap != null && artifactTagMap.size() > 0) {
					// One "update" audit per artifact, recording its "tags" value before and after
					// the deleted tag is removed.
					Map<String, AuditChange> objectAuditMap = getAuditChanges(tag, artifactTagMap);
					objectAuditMap.forEach((artifactId, auditChange) -> 
					auditingService.createAuditEntry(artifactId, 
							"update", 
							auditChange, AuditChangeStatus.SET, 
							new UserSessionKey[0]));
				}
				
				if (documentTagMap != null && documentTagMap.size() > 0) {
					Map<String, AuditChange> objectAuditMap = getAuditChanges(tag, documentTagMap);				
					objectAuditMap.forEach((documentId, auditChange) -> 
					auditingService.createAuditEntry(documentId, 
							"update", 
							auditChange, AuditChangeStatus.SET, 
							new UserSessionKey[0]));
				}
			} else {
				// Events that are not TagDeleteEvent, including null, are only logged. A null
				// event logs the topic as null.
				smLogger.warn("unknown event topic " + (event != null ? event.getTopic() : null));
			}
		} finally {
			TransactionUtil.clearTransactionContext();
		}
	}
	
	/**
	 * Builds the "tags" audit change for each object after removing the deleted tag.
	 *
	 * @param tag deleted Tag
	 * @param objectTagMap map containing key as object id(artifact/document) and list of associated tags
	 * @return audit change per object id
	 */
	private Map<String, AuditChange> getAuditChanges(Tag tag, Map<String, List<String>> objectTagMap) {		
		// LinkedHashMap keeps the per-object audit entries in the iteration order of objectTagMap.
		Map<String, AuditChange> objectAuditChangeMap = new LinkedHashMap<>();
		objectTagMap.forEach((objectId, tagList) -> {
			String oldValue = String.join(AuditingPropertyType.STRINGARRAY_DELIMITER_AS_STRING, tagList);
			// This mutates the caller's list in place and drops only the first matching id.
			// oldValue is joined before the removal. For example, tags [a, b] with b deleted give
			// old "a", delimiter, "b" and new "a".
			tagList.remove(tag.getId());
			String newValue = String.join(AuditingPropertyType.STRINGARRAY_DELIMITER_AS_STRING, tagList);		
			
			AuditChange ac = new AuditChange("tags", 
					false, 
					AuditingPropertyType.TAG_TYPE, 
					oldValue, oldValue, false, 
					newValue, newValue, false);
			
			objectAuditChangeMap.put(objectId, ac);
		});
		
		return objectAuditChangeMap;
	}
}

package com.galroto.ctf.messaging.ejb.impl;

import com.galroto.ctf.base.util.ObjectMarshalingUtil;
import com.galroto.ctf.messaging.ejb.DigestEntryWrapper;
import com.galroto.ctf.messaging.model.DigestEntry;
import com.galroto.ctf.messaging.repository.DigestEntryRepository;
import com.jalvinex.sf.server.services.messaging.Message;
import com.jalvinex.sf.server.services.messaging.MessageSource;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.UserKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

/**
 * Helper bean to support digest functionality.
 */
@Dependent
public class DigestHelperBean {
	
	@Inject
	private DigestEntryRepository repo;
	
	/**
	 * Stores the messagedigestentry in the database.
	 */
	public void addToDigest(UserKey userKey, MessageSource s, ProjectKey project,
			String application, Message m)
	{
		//first marshal the objects into byte[]
		byte[] msgSource = ObjectMarshalingUtil.marshalObject(s);
		// The source and message are stored as marshalled byte arrays. getMessagesFromDigest casts
		// them back to Message and MessageSource.
		byte[] msg = ObjectMarshalingUtil.marshalObject(m);
		
		//create a new entry in the database.
		repo.create(userKey.getGuid(), msgSource, project.getGuid(), application, msg);
	}
	
	/**
	 * Retrieves all pending digest entries for the specified user and project.
	 */
	public DigestEntryWrapper[] getMessagesFromDigest(UserKey userKey, ProjectKey project)
	{
		ArrayList result = new ArrayList();
		Collection<DigestEntry> c = repo.findByUserAndProject(userKey.getGuid(), project.getGuid());
		
		Iterator iterator = c.iterator();
	
		//unmarshal the stored byte[] back into objects
		while(iterator.hasNext()){
			DigestEntry de = (DigestEntry)iterator.next();
			String id = de.getId();
			// The entry data holds the message and the source data holds the source, matching the
			// order used in addToDigest.
			Message body = (Message)ObjectMarshalingUtil.unmarshalObject(de.getEntryData());
			MessageSource source = (MessageSource)ObjectMarshalingUtil.unmarshalObject(de.getSourceData());
			DigestEntryWrapper wrapper = new DigestEntryWrapper(id, source, body);
			result.add(wrapper);
		}
		
		// Returns an empty array, never null, when the user has no entries for the project.
		return (DigestEntryWrapper[])result.toArray(new DigestEntryWrapper[0]);
	}
	
	/**
	 * Clears the specified digest entries from the database.
	 */
	public void clearDigestEntries(DigestEntryWrapper[] digestObjects)
	{
		// A null array throws NullPointerException.
		for (int i = 0; i < digestObjects.length; i++ )
        {
			DigestEntryWrapper digestObject = digestObjects[i];
			// Removal uses only the id. The other fields of this new entity stay unset.
			DigestEntry de = new DigestEntry();
			de.setId(digestObject.getId());
			repo.remove(de);
        }
	}
	

}

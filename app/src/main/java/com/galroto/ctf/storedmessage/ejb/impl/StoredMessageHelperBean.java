/*
 * CDI helper between callers and StoredMessageRepository. createStoredMessage turns the message
 * object into bytes before it is stored and wraps the generated id in a GuidKey.
 * getStoredMessageData reads one message by GUID, maps a missing row to NoSuchObjectException and
 * turns its byte content back into an object. Listing, counting and deletion pass straight through
 * to the repository.
 */
package com.galroto.ctf.storedmessage.ejb.impl;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.util.ObjectSerializer;
import com.galroto.ctf.dataobject.storedmessage.StoredMessageData;
import com.galroto.ctf.storedmessage.StoredMessage;
import com.galroto.ctf.storedmessage.repository.StoredMessageRepository;
import com.jalvinex.sf.server.services.storedmessage.MessageDeserializationException;
import com.jalvinex.sf.server.services.storedmessage.MessageSerializationException;
import com.jalvinex.sf.server.types.GuidKey;

import java.util.List;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.persistence.NoResultException;

@Dependent
public class StoredMessageHelperBean {

  @Inject
  private StoredMessageRepository storedMessageRepository;
  
  public StoredMessageHelperBean() {
  }
  
 
  /**
   * Content is serialized before the repository is called, so a serialization failure stores
   * nothing.
   */
  public GuidKey createStoredMessage(String queue, Object messageContent)
      throws MessageSerializationException {

    StoredMessage storedMessage = storedMessageRepository.create(queue, ObjectSerializer.serialize(messageContent));
    return new GuidKey(storedMessage.getId());

  }

  public List<StoredMessageData> getStoredMessages(String queueName, int maxCount) {
    // Unlike getStoredMessageData, this helper does not materialize the content of the returned
    // data objects.
    return (storedMessageRepository.getStoredMessagesContent(queueName, maxCount));
  }

  public int getStoredMessagesCount(String queue) {
    return storedMessageRepository.getStoredMessagesCount(queue);
  }

  public StoredMessageData getStoredMessageData(GuidKey messageId) throws NoSuchObjectException, MessageDeserializationException {
    StoredMessageData storedMessageDO;
    try {
      storedMessageDO = storedMessageRepository.get(messageId.getGuid());
    } catch (NoResultException e) {
      throw new NoSuchObjectException(messageId.getGuid(), e);
    }
    // The cast requires the repository query to put the raw byte array in content; after this line
    // the same field holds the deserialized object.
    storedMessageDO.setContent(ObjectSerializer.materialize((byte[]) storedMessageDO.getContent()));
    return storedMessageDO;
  }

  public void deleteStoredMessage(GuidKey messageId) throws NoSuchObjectException {
    // The repository throws NoSuchObjectException when no row was deleted.
    storedMessageRepository.remove(messageId.getGuid());
  }
  
}

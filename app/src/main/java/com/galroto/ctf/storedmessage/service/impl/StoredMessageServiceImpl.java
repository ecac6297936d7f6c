/*
 * Keeps messages in named queues by handing every create, read, count and delete call to the
 * injected helper bean. Around creation it also records when the latest message was made for each
 * queue. Because concurrency is bean-managed, the container does not serialize calls to this
 * singleton, so the shared timestamp map is a synchronized map. That map lives only in memory here
 * and holds only creations made through this instance.
 */
package com.galroto.ctf.storedmessage.service.impl;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.interceptor.Profiled;
import com.galroto.ctf.dataobject.storedmessage.StoredMessageData;
import com.galroto.ctf.storedmessage.ejb.impl.StoredMessageHelperBean;
import com.galroto.ctf.storedmessage.service.StoredMessageService;
import com.galroto.ctf.storedmessage.service.StoredMessageServiceRemote;
import com.jalvinex.sf.server.services.Service;
import com.jalvinex.sf.server.services.ServiceMetaData;
import com.jalvinex.sf.server.services.storedmessage.MessageDeserializationException;
import com.jalvinex.sf.server.services.storedmessage.MessageSerializationException;
import com.jalvinex.sf.server.types.GuidKey;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Singleton;
import javax.inject.Inject;

/** 
 * Stored Message service. Delegates to {@link StoredMessageHelperBean} and keeps
 * the time of the last message created for each queue.
 */
@Profiled
@Singleton
@Local(StoredMessageService.class)
@Remote(StoredMessageServiceRemote.class)
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
public class StoredMessageServiceImpl 
		extends Service 
		implements StoredMessageService {


	/**
	 * All persistence goes through this helper, and this class adds only the per-queue timestamp
	 * bookkeeping.
	 */
	@Inject
	private StoredMessageHelperBean storedMessageHelper;

	/**
	 * Maps queue name to a Long of epoch milliseconds. Entries are added or overwritten and never
	 * removed.
	 */
	private Map mLastMessageCreationTimes = Collections.synchronizedMap(new HashMap());

	public String status(ServiceMetaData smd) throws SfApplicationException {
		// Returns the same text whatever metadata is passed.
		return "Service running normally.";
	}

	/**
	 * The timestamp is written only after the helper returns. If serialization throws, the map
	 * keeps its previous value. With concurrent creates on one queue, the last put wins.
	 */
	public GuidKey createStoredMessage(String queueName, Object messageBody) throws MessageSerializationException {

		// create the message
		final GuidKey messageId = this.storedMessageHelper.createStoredMessage(queueName, messageBody);

		// update timestamp of last message for this queue
		this.mLastMessageCreationTimes.put(queueName, new Long(System.currentTimeMillis()));

		return messageId;
	}

	public long getLastMessageTime(String messageQueueName) {
		// A queue with no recorded creation gets 0, so any real creation time compares as newer.
		// For example, a first create at 1700 leaves 0 before it and 1700 after it.
		Long lastMessageCreationTime = (Long) this.mLastMessageCreationTimes.get(messageQueueName);
		if (lastMessageCreationTime == null) {
			return 0L;
		} else {
			return lastMessageCreationTime.longValue();
		}
	}

	public List<StoredMessageData> getStoredMessages(String queueName, int maxResults) {
		return this.storedMessageHelper.getStoredMessages(queueName, maxResults);
	}

	public StoredMessageData getStoredMessageData(GuidKey messageId) 
			throws NoSuchObjectException, MessageDeserializationException {
		return this.storedMessageHelper.getStoredMessageData(messageId);
	}

	public void deleteStoredMessage(GuidKey messageId) throws NoSuchObjectException {
		this.storedMessageHelper.deleteStoredMessage(messageId);
	}

	@Override
	public int getStoredMessagesCount(String queueName) {
		return this.storedMessageHelper.getStoredMessagesCount(queueName);
	}

}

/*
 * JPA implementation of StoredMessageRepository that uses the entity manager from
 * BaseRepositoryImpl and named queries declared on StoredMessage. create assigns a new GUID with a
 * fixed prefix and a millisecond timestamp as the sequence before persisting the entity. Lookups
 * by id go through get, which returns a data object; findById always throws.
 */
package com.galroto.ctf.storedmessage.repository.impl;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.galroto.ctf.dataobject.storedmessage.StoredMessageData;
import com.galroto.ctf.storedmessage.StoredMessage;
import com.galroto.ctf.storedmessage.repository.StoredMessageRepository;
import com.jalvinex.sf.server.types.GuidKey;

import java.util.List;

import javax.enterprise.context.Dependent;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

@Dependent
public class StoredMessageRepositoryImpl extends BaseRepositoryImpl<StoredMessage>
        implements StoredMessageRepository
{

    private static final String GUID_PREFIX = "stom";

    public StoredMessageRepositoryImpl()
    {
        super(StoredMessage.class);
    }

    @Override
    public StoredMessage create(String queue, byte[] content)
    {
        StoredMessage storedMessage = new StoredMessage();
        storedMessage.setId(GuidKey.newKey(GUID_PREFIX).getGuid());
        storedMessage.setContent(content);
        storedMessage.setQueue(queue);
        // The sequence is the current time in milliseconds, so messages created in the same
        // millisecond share a value.
        storedMessage.setSequence(System.currentTimeMillis());
        super.getEntityManager().persist(storedMessage);
        return storedMessage;

    }

    @Override
    public StoredMessageData get(String id)
    {
        TypedQuery<StoredMessageData> query = super.getEntityManager().createNamedQuery(
                StoredMessage.STORED_MESSAGE_BY_ID, StoredMessageData.class);
        query.setParameter("id", id);
        // getSingleResult throws NoResultException when no row matches; StoredMessageHelperBean
        // catches it and rethrows it as NoSuchObjectException.
        return query.getSingleResult();
    }

    @Override
    public StoredMessage findById(String id)
    {
        throw new UnsupportedOperationException("findById() is not supported. Please use get()");
    }

    @Override
    public void remove(String id) throws NoSuchObjectException
    {
        Query query = super.getEntityManager().createNamedQuery(
                StoredMessage.STORED_MESSAGE_DELETE_BY_ID);
        query.setParameter("id", id);

        // A bulk delete by id; an update count of zero means no row had that id, which is reported
        // as NoSuchObjectException.
        int updatedCount = query.executeUpdate();

        if (updatedCount == 0)
        {
            throw new NoSuchObjectException(id);
        }

    }

    @Override
    public int getStoredMessagesCount(String queue)
    {
        Query query = super.getEntityManager().createNamedQuery(
                StoredMessage.STORED_MESSAGES_COUNT_BY_QUEUE);
        query.setParameter("queue", queue);
        // The result is cast to Number and narrowed with intValue, so any numeric type returned by
        // the provider works.
        return ((Number) query.getSingleResult()).intValue();
    }

    @Override
    public List<StoredMessageData> getStoredMessagesContent(String queue, int count)
    {

        TypedQuery<StoredMessageData> query = super.getEntityManager().createNamedQuery(
                StoredMessage.STORED_MESSAGES_CONTENT_BY_QUEUE, StoredMessageData.class);
        query.setParameter("queue", queue);
        // A count of zero or less sets no limit, so every message in the queue is returned.
        if (count > 0)
        {
            query.setMaxResults(count);
        }

        return query.getResultList();

    }

}
